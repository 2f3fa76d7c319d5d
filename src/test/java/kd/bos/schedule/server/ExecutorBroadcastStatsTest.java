/*
 * Tests run against one started service and cover four areas: executor registration in ZooKeeper
 * and the app-to-group map built from it, the clear-up job across two accounts, realtime dispatch
 * routing, and broadcast jobs and daily statistics tasks. The helpers register and unregister
 * write or delete JSON nodes under the executor server path, and the tests then wait until the
 * service's own view catches up. ProbeTask records each run in a static queue that all tests
 * share, and one counter supplies every job id and seeded row id. Run entries are never removed,
 * so lookups filter by task id.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.column;
import static kd.bos.schedule.ServiceTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mq.LocalQueues;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.server.broadcast.BroadcastExecutor;
import kd.bos.schedule.server.broadcast.BroadcastJobHandler;
import kd.bos.schedule.server.next.task.SchScheduleStatsTask;
import kd.bos.schedule.server.next.task.SchTaskNumStatsTask;
import kd.bos.schedule.server.next.task.SchTaskStatusStatsTask;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * One started service (two accounts, this node in app group g1 serving only
 * app "bos", executor name exec-a, broadcasts delivered to this node too): executor nodes and
 * clear-up, broadcast jobs, statistics tasks.
 */
class ExecutorBroadcastStatsTest {
    private static final String ACCOUNT2 = "account2";
    /**
     * Value of FJOBID on the task rows of the clear-up job; the clear-up test counts those rows in
     * each account.
     */
    private static final String CLEAR_UP_JOB = "1485581737441402880";
    /**
     * Every call yields a new number, so jobs and seeded rows from different tests never share an
     * id within this JVM.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static ScheduleService service;

    @BeforeAll
    static void start() throws Exception {
        // The settings only take effect on the first start in the JVM. The node serves only app
        // "bos" in group g1, and its executor name exec-a matches a node the broadcast test
        // registers.
        service = ServiceTestSupport.start("schedule.accounts", "tenant1:account1,tenant1:" + ACCOUNT2,
                "bos.appgroup", "g1", "bos.appsplit", "true", "bos.appids", "bos",
                "schedule.executor.name", "exec-a", "is_schedule_debug_broadcast", "true");
    }

    // ---- executor nodes, app groups and clear-up

    @Test
    void executorNodesGiveServersAndAppGroupMapping() {
        // Deletions by earlier tests reach the resource manager asynchronously, so wait for an
        // empty list before asserting exact server sets.
        awaitNoExecutors();
        try {
            // "shared" is registered under both groups, so its entry must be the union {g1, g2}.
            register("exec-1", "g1", "app1", "shared");
            register("exec-2", "g2", "app2", "shared");
            await("two servers", () -> servers().equals(Set.of("exec-1", "exec-2")), 30);
            // grayNodeStatu maps each app id to the groups whose executors serve it, and it is
            // rebuilt from ZooKeeper events, hence the polling.
            await("mapping", () -> Map.of("app1", Set.of("g1"), "app2", Set.of("g2"), "shared", Set.of("g1", "g2"))
                    .equals(ScheduleGrayGroup.grayNodeStatu), 30);

            // Removing exec-2 drops app2 altogether and removes g2 from "shared", leaving shared →
            // {g1}.
            unregister("exec-2");
            await("one server", () -> servers().equals(Set.of("exec-1")), 30);
            await("mapping without exec-2", () -> Map.of("app1", Set.of("g1"), "shared", Set.of("g1"))
                    .equals(ScheduleGrayGroup.grayNodeStatu), 30);
        } finally {
            // Both names are deleted so that a failure before exec-2's own removal still leaves no
            // node behind.
            unregister("exec-1", "exec-2");
        }
    }

    @Test
    void clearUpRunsOncePerElectedAccountAndDisconnectsTasksOfDepartedExecutors() {
        // A live executor keeps its RUNNING task out of the clear-up.
        register("exec-live", "g1", "app9");
        try {
            // The clear-up runs in each elected account, so both configured accounts must be
            // elected here.
            assertEquals(Set.of(ServiceTestSupport.ACCOUNT, ACCOUNT2), service.getTrigger().getElectedAccountsOfCluster().keySet());
            // The three rows are running on a live executor, running on a departed one, and
            // completed on a departed one; only the second may change.
            sql("INSERT INTO T_SCH_TASK (FID, FSTATUS, FRUNAT, FJOBTYPE) VALUES ('cu-live', 'RUNNING', 'exec-live', 'BIZ')");
            sql("INSERT INTO T_SCH_TASK (FID, FSTATUS, FRUNAT, FJOBTYPE) VALUES ('cu-gone', 'RUNNING', 'exec-gone', 'BIZ')");
            sql("INSERT INTO T_SCH_TASK (FID, FSTATUS, FRUNAT, FJOBTYPE) VALUES ('cu-done', 'COMPLETED', 'exec-gone', 'BIZ')");

            // The clear-up tasks run asynchronously, so their rows are polled below.
            service.getExecutorResourceManager().doClearUpJob();

            String clearUps = "SELECT FSTATUS FROM T_SCH_TASK WHERE FJOBID = ?";
            // Each account must hold exactly one COMPLETED clear-up row; a second run would make
            // the list two long.
            await("one clear-up task completed in each account", () -> List.of("COMPLETED").equals(column(clearUps, CLEAR_UP_JOB))
                    && List.of("COMPLETED").equals(inAccount(ACCOUNT2, clearUps, CLEAR_UP_JOB)), 30);
            String status = "SELECT FSTATUS FROM T_SCH_TASK WHERE FID = ?";
            assertEquals(List.of("DISCONNECTED"), column(status, "cu-gone"));
            assertEquals(List.of("RUNNING"), column(status, "cu-live"));
            assertEquals(List.of("COMPLETED"), column(status, "cu-done"));
        } finally {
            unregister("exec-live");
        }
    }

    @Test
    void realtimeJobRunsHereWhenNoExecutorOfThisGroupServesItsApp() {
        // Exact mapping equality below needs no executors left from other tests.
        awaitNoExecutors();
        try {
            register("exec-g1", "g1", "app1");
            register("exec-g2", "g2", "app2");
            await("mapping", () -> Map.of("app1", Set.of("g1"), "app2", Set.of("g2")).equals(ScheduleGrayGroup.grayNodeStatu), 30);
            // exec-g1 serves app1 in g1, this node's group, so remote dispatch is allowed.
            assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "app1"));
            assertFalse(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "app2"), "served only in another group");
            assertFalse(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "app3"), "served by none");
            // grayChanged takes JSON mapping an app to its gray group; naming g2 for app2 makes
            // its g2 executor eligible, and an empty string clears the mapping again.
            ScheduleService.grayChanged("{\"app2\":\"g2\"}");
            assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "app2"), "gray group of app2 is g2");
            ScheduleService.grayChanged("");
            assertFalse(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "app2"));

            // this node serves neither app: app1 goes to the executors, app3 runs here
            String remote = new JobDispatcherProxy().dispatch(job("app1", JobType.REALTIME, ProbeTask.class.getName()));
            // app3 has no executor, so the job runs on this node and ProbeTask records it.
            String local = new JobDispatcherProxy().dispatch(job("app3", JobType.REALTIME, ProbeTask.class.getName()));
            // "none" means no broadcast shard was bound, and account1 comes from the request
            // context of job().
            assertEquals(local + ":account1:none", runOf(local));
            // The app1 job goes onto the local realtime queue for the executors and never runs
            // here.
            assertTrue(LocalQueues.get("schedule_REALTIMEJOB").stream().anyMatch(m -> m.contains(remote)));
            assertFalse(ProbeTask.RUNS.stream().anyMatch(r -> r.startsWith(remote)));
        } finally {
            unregister("exec-g1", "exec-g2");
        }
    }

    // ---- broadcast jobs

    @Test
    void broadcastJobRunsHereWithItsShardThroughEachHandlerOnce() {
        // exec-a, this node, and exec-c both serve appb, but exec-c is in g2, so g1 has two appb
        // executors and this node gets shard 0 of 2.
        register("exec-a", "g1", "appb");
        register("exec-b", "g1", "appz");
        register("exec-c", "g2", "appb");
        BroadcastExecutor executor = AbstractService.getStartedService(BroadcastExecutor.class);
        // A second handler for BROADCASTJOB checks that each registered handler receives the
        // message exactly once.
        MessageHandler second = new MessageHandler() {
            @Override
            public void setObjectFactory(ObjectFactory objectFactory) {
            }

            @Override
            public void execute(RequestContext rc, MessageInfo message, JobInfo job) {
                ProbeTask.RUNS.add("second handler:" + message.getTaskId());
            }
        };
        executor.registHandler(MessageType.BROADCASTJOB, second);
        try {
            JobInfo job = job("appb", JobType.BIZ, ProbeTask.class.getName());
            job.setRouteMode(RouteMode.SHARDINGBROADCAST);
            // A sharding broadcast yields no single task id, and the check at 503 shows it stores
            // no task row either.
            assertNull(new JobDispatcherProxy().dispatch(job));
            // this node (exec-a) is first of the two executors serving appb
            assertEquals(job.getTaskId() + ":account1:0/2", runOf(job.getTaskId()));
            assertEquals(List.of(), column("SELECT FID FROM T_SCH_TASK WHERE FID = ?", job.getTaskId()), "no task row");
            await("the second handler", () -> ProbeTask.RUNS.contains("second handler:" + job.getTaskId()), 30);
            assertEquals(1, ProbeTask.RUNS.stream().filter(r -> r.equals("second handler:" + job.getTaskId())).count());
        } finally {
            // Unregistering keeps later tests to the default broadcast handler.
            executor.unRegistHandler(MessageType.BROADCASTJOB, second);
            unregister("exec-a", "exec-b", "exec-c");
        }
    }

    @Test
    void broadcastTaskPastItsTimeoutRaisesTimeoutAndFreesTheJobLock() {
        // The fixed task id keeps the job lock key and the failure checks tied to this run.
        JobInfo job = job("appb", JobType.BIZ, ProbeTask.class.getName());
        job.setTaskId("bc-timeout");
        job.setTimeout(1);
        // This strategy makes the handler take the job lock before the task; "hold" then blocks
        // the task past the timeout of 1.
        job.setStrategy(StrategyType.WAITBEFORETASK.getValue());
        job.setParams(new HashMap<>(Map.of("hold", true)));
        try {
            KDException e = assertThrows(KDException.class, () -> handle(job));
            assertEquals("TASK_TIMEOUT", e.getErrorCode().getCode());
            // the task still runs and held the job lock, which the timeout released
            assertTrue(DLock.create(JobProcessor.getJobLockKey(job)).tryLock());
        } finally {
            // Frees the blocked ProbeTask thread. The latch is one-shot, so any later "hold"
            // passes at once.
            ProbeTask.RELEASE.countDown();
            // Drops the lock that the tryLock above took.
            DLock.forceUnlock(JobProcessor.getJobLockKey(job));
        }
    }

    @Test
    void failedBroadcastTaskIsReportedStoppedOnlyWhenAskedToStop() {
        JobInfo job = job("appb", JobType.BIZ, ProbeTask.class.getName());
        job.setTaskId("bc-stop");
        job.setParams(new HashMap<>(Map.of("fail", true)));
        // A failing task surfaces its own exception unwrapped, not a KDException with an error
        // code.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> handle(job));
        assertFalse(failed instanceof KDException, failed.toString());

        // After the stop request, the same failure is reported as stopped by the user instead.
        new JobDispatcherProxy().stopTask("bc-stop");
        KDException stopped = assertThrows(KDException.class, () -> handle(job));
        assertEquals("TASK_STOPED_BY_USER", stopped.getErrorCode().getCode());
    }

    // ---- statistics tasks

    @Test
    void statsTasksCountTheGivenDayReplaceOnRerunAndDropOldRows() {
        // The day 2024-05-17 includes 00:00:00 and 23:59:59 but not the 18th's midnight or the
        // 16th's 23:59:59.
        seedTask("s1", "2024-05-17 00:00:00", "COMPLETED", "BIZ");
        seedTask("s1", "2024-05-17 23:59:59", "FAILED", "BIZ");
        seedTask("s1", "2024-05-17 10:00:00", "RUNNING", "BIZ");
        seedTask("s2", "2024-05-17 12:00:00", "COMPLETED", "BIZ");
        // A row without a schedule counts toward job type and status but not toward any schedule.
        seedTask(null, "2024-05-17 08:00:00", "COMPLETED", "BIZ");
        seedTask("s3", "2024-05-17 09:00:00", "COMPLETED", "REALTIME");
        seedTask("s1", "2024-05-18 00:00:00", "COMPLETED", "BIZ");
        seedTask("s1", "2024-05-16 23:59:59", "SKIP", "WORKFLOW");
        // FVALUE carries the day of month for these old rows, like the rows the stats tasks write.
        for (String[] old : new String[][] {{"2024-01-31", "31"}, {"2024-02-01", "1"}, {"2024-04-17", "17"}}) {
            Timestamp time = Timestamp.valueOf(old[0] + " 00:00:00");
            sql("INSERT INTO T_SCH_SCHEDULESTATS (FID, FTYPE, FSCHEDULEID, FTOTALCOUNT, FTIME) VALUES (?, 'DAY', 'old', 1, ?)", id(), time);
            for (String type : new String[] {"DAY", "STATUSDAY"}) {
                sql("INSERT INTO T_SCH_TASKNUMSTATS (FID, FTYPE, FVALUE, FCOUNT, FTIME) VALUES (?, ?, ?, 1, ?)", id(), type, old[1], time);
            }
        }
        // The day counted is the date of the given time. Per schedule: s1 has three rows and s2
        // one, while s3's realtime row is absent. BIZ is 3+1+1=5; COMPLETED/BIZ is s1, s2 and the
        // unscheduled row, 3; RUNNING is not counted by status.
        Map<String, Object> params = Map.of("time", "2024-05-17 10:30:00");
        runStats(params);
        assertStats("2024-05-17", List.of("s1:3", "s2:1"), List.of("BIZ:5", "REALTIME:1"),
                List.of("COMPLETED/BIZ:3", "COMPLETED/REALTIME:1", "FAILED/BIZ:1"));

        // The rerun replaces the day's rows rather than adding to them: s2 becomes 2, BIZ 6, and
        // TIMEOUT/BIZ appears; appending would leave duplicate entries.
        seedTask("s2", "2024-05-17 13:00:00", "TIMEOUT", "BIZ");
        runStats(params);
        assertStats("2024-05-17", List.of("s1:3", "s2:2"), List.of("BIZ:6", "REALTIME:1"),
                List.of("COMPLETED/BIZ:3", "COMPLETED/REALTIME:1", "FAILED/BIZ:1", "TIMEOUT/BIZ:1"));

        // kept from 2024-02-01 (the first of the month three months back) on, per table and type;
        // April's 17th is kept beside May's
        assertEquals(List.of("2024-02-01", "2024-04-17"), column("SELECT CAST(FTIME AS DATE) FROM T_SCH_SCHEDULESTATS "
                + "WHERE FSCHEDULEID = 'old' ORDER BY 1"));
        // The bound of May 1 leaves out the rows this test just wrote for the 17th.
        assertEquals(List.of("DAY 2024-02-01", "DAY 2024-04-17", "STATUSDAY 2024-02-01", "STATUSDAY 2024-04-17"),
                column("SELECT FTYPE || ' ' || CAST(FTIME AS DATE) FROM T_SCH_TASKNUMSTATS WHERE FTIME < '2024-05-01 00:00:00' ORDER BY 1"));
    }

    @Test
    void statsTasksDispatchedWithoutTimeCountTheDayBeforeTheirDispatch() {
        // Taken from the real clock, since the tasks without a time param pick the day before
        // their own dispatch.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        seedTask("sy", yesterday + " 00:00:00", "COMPLETED", "BIZ");
        seedTask("sy", yesterday + " 18:00:00", "FAILED", "BIZ");
        // As in the previous test, this row adds to WORKFLOW and ABORTED counts only; the rows at
        // the next midnight and the day before fall outside.
        seedTask(null, yesterday + " 12:00:00", "ABORTED", "WORKFLOW");
        seedTask("sy", yesterday.plusDays(1) + " 00:00:00", "COMPLETED", "BIZ");
        seedTask("sy", yesterday.minusDays(1) + " 23:59:59", "COMPLETED", "BIZ");

        List<String> taskIds = new ArrayList<>();
        for (Class<?> type : List.of(SchScheduleStatsTask.class, SchTaskNumStatsTask.class, SchTaskStatusStatsTask.class)) {
            // Dispatched as realtime jobs of app "bos", which this node serves, so they run here
            // and leave task rows to poll.
            taskIds.add(new JobDispatcherProxy().dispatch(job("bos", JobType.REALTIME, type.getName())));
        }
        await("the stats tasks run", () -> taskIds.stream().allMatch(id ->
                List.of("COMPLETED").equals(column("SELECT FSTATUS FROM T_SCH_TASK WHERE FID = ?", id))), 30);
        assertStats(yesterday.toString(), List.of("sy:2"), List.of("BIZ:2", "WORKFLOW:1"),
                List.of("ABORTED/WORKFLOW:1", "COMPLETED/BIZ:1", "FAILED/BIZ:1"));
    }

    @Test
    void statsTasksRejectAnUnparsableTimeAndTheHourType() {
        // The tasks are called directly on this thread with the test account's context.
        ServiceTestSupport.useAccount();
        RequestContext rc = RequestContext.get();
        for (Task task : List.of(new SchScheduleStatsTask(), new SchTaskNumStatsTask(), new SchTaskStatusStatsTask())) {
            // The slash-separated date fails to parse, and the ParseException arrives as the cause
            // of a KDException.
            KDException e = assertThrows(KDException.class, () -> task.execute(rc, Map.of("time", "2024/05/17")));
            assertInstanceOf(ParseException.class, e.getCause(), task.getClass().getSimpleName());
        }
        // The HOUR type is refused with a business error before any counting.
        assertThrows(KDBizException.class,
                () -> new SchTaskNumStatsTask().execute(rc, Map.of("type", "HOUR", "time", "2024-05-17 10:30:00")));
    }

    /** Records each run as taskId:account:shard; "hold" waits for RELEASE, "fail" throws. */
    public static class ProbeTask implements Task {
        /**
         * Static and never cleared, so every lookup filters by the task id prefix.
         */
        static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        /**
         * Set by the framework before execute; it prefixes every entry this task records.
         */
        private String taskId;

        @Override
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public void execute(RequestContext rc, Map<String, Object> param) {
            try {
                // Waits up to 30 seconds for RELEASE and fails the run if the wait ends
                // unreleased.
                if (param.containsKey("hold") && !RELEASE.await(30, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("never released");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to record the run.
                Thread.currentThread().interrupt();
            }
            if (param.containsKey("fail")) {
                throw new IllegalStateException("probe failed");
            }
            // Null outside a broadcast run; otherwise it holds this node's shard index and the
            // shard total.
            ShardingUtil.BroadcastVO vo = ShardingUtil.getBroadcastVO();
            RUNS.add(taskId + ":" + rc.getAccountId() + ":" + (vo == null ? "none" : vo.getIndex() + "/" + vo.getTotal()));
        }

        @Override
        public void stop() {
            RUNS.add(taskId + ":stopped");
        }
    }

    /**
     * Waits for the first entry of the task and returns it whole, for exact comparison.
     */
    private static String runOf(String taskId) {
        await("a run of task " + taskId, () -> ProbeTask.RUNS.stream().anyMatch(r -> r.startsWith(taskId + ":")), 30);
        return ProbeTask.RUNS.stream().filter(r -> r.startsWith(taskId + ":")).findFirst().orElseThrow();
    }

    /**
     * Calls the broadcast handler on the calling thread so that its exceptions reach assertThrows.
     */
    private static void handle(JobInfo job) {
        ServiceTestSupport.useAccount();
        BroadcastJobHandler handler = new BroadcastJobHandler();
        handler.execute(RequestContext.get(), MessageCreator.createJobMessage(job), job);
    }

    /**
     * Id, number and name share one fresh value; the job runs as user 1 in the test account.
     */
    private static JobInfo job(String appId, JobType type, String taskClass) {
        ServiceTestSupport.useAccount();
        JobInfo job = new JobInfo();
        String id = "job-" + IDS.incrementAndGet();
        job.setId(id);
        job.setNumber(id);
        job.setName(id);
        job.setAppId(appId);
        job.setJobType(type);
        job.setRunByUserId(1L);
        job.setTaskClassname(taskClass);
        return job;
    }

    private static void runStats(Map<String, Object> params) {
        ServiceTestSupport.useAccount();
        for (Task task : List.of(new SchScheduleStatsTask(), new SchTaskNumStatsTask(), new SchTaskStatusStatsTask())) {
            task.execute(RequestContext.get(), params);
        }
    }

    private static void assertStats(String day, List<String> perSchedule, List<String> perJobType, List<String> perStatus) {
        Timestamp start = Timestamp.valueOf(day + " 00:00:00");
        // FVALUE holds the day of month as text, e.g. "17" for 2024-05-17, and FTIME holds the
        // day's start.
        String dayOfMonth = String.valueOf(start.toLocalDateTime().getDayOfMonth());
        // ORDER BY 1 sorts the joined strings, so the list order is fixed for comparison.
        assertEquals(perSchedule, column("SELECT FSCHEDULEID || ':' || FTOTALCOUNT FROM T_SCH_SCHEDULESTATS "
                + "WHERE FTYPE = 'DAY' AND FTIME = ? ORDER BY 1", start));
        assertEquals(perJobType, column("SELECT FJOBTYPE || ':' || FCOUNT FROM T_SCH_TASKNUMSTATS "
                + "WHERE FTYPE = 'DAY' AND FVALUE = ? AND FTIME = ? ORDER BY 1", dayOfMonth, start));
        assertEquals(perStatus, column("SELECT FSTATUS || '/' || FJOBTYPE || ':' || FCOUNT FROM T_SCH_TASKNUMSTATS "
                + "WHERE FTYPE = 'STATUSDAY' AND FVALUE = ? AND FTIME = ? ORDER BY 1", dayOfMonth, start));
    }

    private static void seedTask(String scheduleId, String dispatchTime, String status, String jobType) {
        // The "st-" prefix keeps seeded ids apart from the plain numeric ids of the stats rows.
        sql("INSERT INTO T_SCH_TASK (FID, FSCHEDULEID, FDISPATCHTIME, FSTATUS, FJOBTYPE) VALUES (?, ?, ?, ?, ?)",
                "st-" + id(), scheduleId, Timestamp.valueOf(dispatchTime), status, jobType);
    }

    private static long id() {
        return IDS.incrementAndGet();
    }

    private static void register(String name, String group, String... appIds) {
        ExecutorServerInfo info = new ExecutorServerInfo();
        info.setName(name);
        Map<String, Object> detail = new HashMap<>();
        detail.put("curAppGroup", group);
        // appids is nested as a JSON array string inside the detail map, and the whole info is
        // then serialized again.
        detail.put("appids", SerializationUtils.toJsonString(Arrays.asList(appIds)));
        info.setDetail(detail);
        // Each name gets its own node under the server path, and the resource manager sees it
        // through ZooKeeper.
        ActiveKeyValueStore.create().write(ZkConfig.getExecutorServerPath() + "/" + name, SerializationUtils.toJsonString(info));
    }

    private static void unregister(String... names) {
        for (String name : names) {
            ActiveKeyValueStore.create().delete(ZkConfig.getExecutorServerPath() + "/" + name);
        }
    }

    private static Set<String> servers() {
        // Collected into a set so that comparison with Set.of ignores order.
        return service.getExecutorResourceManager().getExecutorServers().stream()
                .map(ExecutorServerStatistic::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    private static void awaitNoExecutors() {
        await("no executor servers", () -> servers().isEmpty(), 30);
    }

    private static List<String> inAccount(String account, String query, Object... params) {
        // Switches the thread to the second account for this query.
        RequestContextUtils.createRequestContext(ServiceTestSupport.TENANT, account, "1");
        try {
            return DB.query(DBRoute.basedata, query, params, rs -> {
                List<String> values = new ArrayList<>();
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
                return values;
            });
        } finally {
            // Restores account1 so that later helpers on this thread query the test account again.
            ServiceTestSupport.useAccount();
        }
    }
}
