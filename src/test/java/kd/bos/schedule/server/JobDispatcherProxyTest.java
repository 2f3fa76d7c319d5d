/*
 * Drives JobDispatcherProxy against a service started once for the class, and checks its effects
 * in the task, job and plan tables, in the local message queues and in the trigger's registered
 * plans. Each test uses its own job and plan ids, because the database, the queues and
 * RecordingTask.RUNS are shared by all tests and are never cleared. The messages helper reads a
 * queue without draining it, so every message published earlier in a test is still counted later
 * in that test. Plans are built by hourlyPlan so that their run times can be computed exactly from
 * the current time.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.mq.LocalQueues;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.server.broadcast.BroadcastJobHandler;

/** On the started service: dispatching jobs and controlling tasks; plans and their run times. */
public class JobDispatcherProxyTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own proxy.
     */
    private final JobDispatcherProxy proxy = new JobDispatcherProxy();

    @BeforeAll
    static void startService() throws Exception {
        // Static, as @BeforeAll needs under the default per-method lifecycle, so the service
        // starts once for all tests in this class.
        ServiceTestSupport.start();
    }

    @BeforeEach
    void bindAccount() {
        // Rebinds the test account before each test, so that dispatches and column queries run in
        // that account's context.
        ServiceTestSupport.useAccount();
    }

    @Test
    void dispatchWritesScheduledTaskAndPublishesMessageOrRollsBack() {
        // dispatch returns the new task id, and the assertions below look the task row up by that
        // id.
        String taskId = proxy.dispatch(job("j5a", JobType.BIZ, null));
        assertEquals(List.of("SCHEDULED|j5a"), column("SELECT FSTATUS || '|' || FJOBID FROM T_SCH_TASK WHERE FID = ?", taskId));
        assertEquals(List.of("j5a"), column("SELECT FID FROM T_SCH_JOB WHERE FID = ?", "j5a"));
        // Filtering by task id picks out this test's message from a queue that every test shares.
        List<JSONObject> sent = messages("BIZJOB", Set.of(taskId));
        assertEquals(1, sent.size());
        assertEquals("j5a", sent.get(0).getJSONObject("jobInfo").getString("id"));
        assertEquals(ServiceTestSupport.ACCOUNT, sent.get(0).getString("accountId"));

        // the job is stored, so only the message meets the unserializable parameter: the row written before is rolled back
        JobInfo unsendable = job("j5a", JobType.BIZ, Map.of("bad", new Unsendable()));
        // The job id j5a is reused here, so the job row already exists when this dispatch fails.
        assertThrows(KDException.class, () -> proxy.dispatch(unsendable));
        // The task id is set on the JobInfo before sending fails, which lets the test check that
        // the task row is gone.
        assertNotNull(unsendable.getTaskId());
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_TASK WHERE FID = ?", unsendable.getTaskId()));
    }

    @Test
    void dispatchBatchSendsInBatchesOf500AndRefusesNonWorkflowJobs() {
        proxy.createJob(job("j5b0", JobType.WORKFLOW, null));
        // 501 jobs give a first batch of indexes 0 to 499 and a second batch holding only index
        // 500.
        JobInfo[] jobs = new JobInfo[501];
        for (int i = 0; i < jobs.length; i++) {
            jobs[i] = job("j5b" + i, JobType.WORKFLOW, null);
        }
        jobs[0].setParams(Map.of("bad", new Unsendable())); // stored already, so only its message fails
        jobs[500].setAppId("x".repeat(51)); // longer than the app id column: its batch cannot be stored
        JobDispatchBatchResult result = proxy.dispatchBatch(jobs);
        // A task id is returned for every job, including the two that fail.
        assertEquals(501, result.getTaskIds().size());
        assertEquals(List.of(0, 500), result.getFailTaskIndexs());
        // Of the first batch's 500 tasks, only index 0's message fails, which leaves 499 messages.
        // Index 500 was never stored and sends nothing.
        assertEquals(499, messages("WORKFLOWJOB", Set.copyOf(result.getTaskIds())).size());
        // The count is 500 because the whole first batch stays stored, including j5b0 whose
        // message failed. j5b500's batch was not stored.
        assertEquals(List.of("500"), column("SELECT COUNT(*) FROM T_SCH_TASK WHERE FJOBID LIKE 'j5b%' AND FSTATUS = 'SCHEDULED'"));
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_TASK WHERE FID = ?", jobs[500].getTaskId()));

        // the job row fits but its task row does not: the failed batch keeps neither
        JobInfo[] unstorable = {job("j5d0", JobType.WORKFLOW, null)};
        unstorable[0].setScheduleId("s".repeat(37));
        assertEquals(List.of(0), proxy.dispatchBatch(unstorable).getFailTaskIndexs());
        // The job row written in the same failed batch is gone too, so a batch's job and task
        // inserts succeed or fail together.
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_JOB WHERE FID = 'j5d0'"));

        JobInfo[] mixed = {job("j5c0", JobType.WORKFLOW, null), job("j5c1", JobType.BIZ, null)};
        // A BIZ job among WORKFLOW jobs makes the whole call throw before any task id is assigned
        // or any job is stored.
        assertThrows(KDException.class, () -> proxy.dispatchBatch(mixed));
        assertNull(mixed[0].getTaskId());
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_JOB WHERE FID LIKE 'j5c%'"));
    }

    @Test
    void realtimeJobRunsOnThisNodeAndEndsCompletedOrFailed() {
        // Both jobs are REALTIME. The second job's "fail" parameter makes RecordingTask throw.
        String done = proxy.dispatch(job("j5r", JobType.REALTIME, Map.of("greet", "hi")));
        String failed = proxy.dispatch(job("j5rf", JobType.REALTIME, Map.of("fail", "boom")));
        // Tasks run asynchronously, so the test polls until both rows reach a final status, with a
        // bound of 30.
        await("both realtime tasks ended", () -> column("SELECT FSTATUS FROM T_SCH_TASK WHERE FID IN (?, ?) "
                + "AND FSTATUS IN ('COMPLETED', 'FAILED')", done, failed).size() == 2, 30);
        assertEquals(List.of("COMPLETED"), column("SELECT FSTATUS FROM T_SCH_TASK WHERE FID = ?", done));
        // The status description holds the thrown message, because RecordingTask formats its error
        // code as "%s" with the value "boom".
        assertEquals(List.of("FAILED|boom"), column("SELECT FSTATUS || '|' || FSTATUSDESC FROM T_SCH_TASK WHERE FID = ?", failed));
        // RUNS is keyed by the task id passed to setTaskId, and that id matches the id dispatch
        // returned.
        assertEquals("hi", RecordingTask.RUNS.get(done).get("greet"));
        assertEquals(List.of(), messages("REALTIMEJOB", Set.of(done, failed)), "kept on this node, not sent");
    }

    @Test
    void abortResetAndStopATask() {
        String taskId = proxy.dispatch(job("j5t", JobType.BIZ, null));
        // COALESCE turns a null description into an empty string, so a reset task reads as
        // "SCHEDULED|".
        String status = "SELECT FSTATUS || '|' || COALESCE(FSTATUSDESC, '') FROM T_SCH_TASK WHERE FID = ?";

        proxy.abortTask(taskId);
        // abortTask marks the task ABORTED and publishes a feedback message that carries the
        // ABORTED status.
        assertEquals(List.of("ABORTED|ABORTED_BY_REBOOT"), column(status, taskId));
        List<JSONObject> feedback = messages("BIZ_TASK_FEEDBACK", Set.of(taskId));
        assertEquals(1, feedback.size());
        assertEquals("ABORTED", feedback.get(0).getJSONObject("taskResult").getString("status"));

        proxy.resetReadyTask(taskId);
        assertEquals(List.of("SCHEDULED|"), column(status, taskId));
        // The count is 2 because the queue still holds the first dispatch's message, alongside the
        // one resetReadyTask republished.
        assertEquals(2, messages("BIZJOB", Set.of(taskId)).size());

        BroadcastJobHandler handler = new BroadcastJobHandler();
        // The same handler is checked before and after stopTask, which shows that the call turns
        // the stop flag on.
        assertFalse(handler.isStop(taskId));
        proxy.stopTask(taskId);
        assertTrue(handler.isStop(taskId));
    }

    @Test
    void createdPlanIsRegisteredAtOnceAndDeletedWithItsTasks() {
        // The job must exist before a plan can name it.
        proxy.createJob(job("j6", JobType.BIZ, null));
        // For example, at 10:10 the plan runs at minute 40, thirty minutes away from now in either
        // direction.
        int minute = (ZonedDateTime.now().getMinute() + 30) % 60; // the monitor does not fire it meanwhile
        String planId = proxy.createPlan(hourlyPlan("p6", "j6", minute));
        assertEquals(List.of("p6"), column("SELECT FNUMBER FROM T_SCH_SCHEDULE WHERE FID = ?", planId));
        assertTrue(registered(planId), "registered without waiting for a scan");
        // A second createPlan with the same number returns the existing id, and the next line
        // checks that no second row was written.
        assertEquals(planId, proxy.createPlan(hourlyPlan("p6", "j6", minute)));
        assertEquals(List.of(planId), column("SELECT FID FROM T_SCH_SCHEDULE WHERE FNUMBER = 'p6'"));

        JobInfo planJob = job("j6", JobType.BIZ, null);
        planJob.setScheduleId(planId);
        String taskId = proxy.dispatch(planJob);
        // Setting the schedule id on the JobInfo links the dispatched task to the plan.
        assertEquals(List.of(planId), column("SELECT FSCHEDULEID FROM T_SCH_TASK WHERE FID = ?", taskId));

        assertTrue(proxy.deletePlan(planId));
        assertEquals(List.of(), column("SELECT FID FROM T_SCH_SCHEDULE WHERE FID = ?", planId));
        // The plan row and its registration go away at once, but its tasks are deleted later, so
        // the test waits for them.
        assertFalse(registered(planId));
        await("the plan's tasks deleted", () -> column("SELECT FID FROM T_SCH_TASK WHERE FSCHEDULEID = ?", planId).isEmpty(), 30);
    }

    @Test
    void hourlyPlanRunTimesUpToADate() {
        ZonedDateTime now = ZonedDateTime.now();
        // The plan has no job, because run times only need the schedule itself.
        int minute = (now.getMinute() + 30) % 60; // no run time near now or near the end date
        String planId = proxy.createPlan(hourlyPlan("p6t", null, minute));
        ZonedDateTime first = now.truncatedTo(ChronoUnit.HOURS).withMinute(minute);
        // Example: at 10:15 the minute is 45 and first is 10:45. At 10:45 the minute is 15, 10:15
        // is not after now, so first becomes 11:15.
        first = first.isAfter(now) ? first : first.plusHours(1);
        List<ZonedDateTime> expected = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            expected.add(first.plusHours(i));
        }
        // Now plus five hours ends half an hour after the fifth run. For example, runs 10:45 to
        // 14:45 fall before an end at 15:15.
        Date endDate = Date.from(now.plusHours(5).toInstant());
        String[] ids = {planId, "nosuchplan"};

        List<ZonedDateTime[]> times = proxy.timelistOfExecute(ids, endDate);
        // ZonedDateTime equality also compares the zone, so the run times must come back in the
        // system default zone.
        assertEquals(expected, Arrays.asList(times.get(0)));
        // An unknown plan id gives a null entry at its index, not an empty array.
        assertNull(times.get(1));
        assertEquals(first, proxy.nextExecuteTime(ids)[0]);
        // The count for the unknown id is 0, where the time list gave null.
        assertEquals(List.of(5, 0), Arrays.stream(proxy.countNumOfExecute(ids, endDate)).boxed().collect(Collectors.toList()));
    }

    /**
     * Number and name reuse the id. Every test job runs RecordingTask.
     */
    private static JobInfo job(String id, JobType type, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setId(id);
        job.setNumber(id);
        job.setName(id);
        job.setAppId("bos");
        job.setJobType(type);
        job.setTaskClassname(RecordingTask.class.getName());
        job.setParams(params);
        return job;
    }

    /** Hourly at the given minute, from yesterday to the day after tomorrow. */
    private static PlanInfo hourlyPlan(String number, String jobId, int minute) {
        PlanInfo plan = new PlanInfo();
        plan.setNumber(number);
        plan.setName(number);
        plan.setJobId(jobId);
        plan.setEnable(true);
        plan.setRepeatMode(RepeatModeEnum.ByHours);
        plan.setPeriod(1);
        // The start keeps the current hour, moves one day back, and zeroes seconds and
        // milliseconds, so run times fall exactly on the minute, as the expected times in
        // hourlyPlanRunTimesUpToADate do.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -1);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The end is cloned so that adding three days does not move the start.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 3);
        plan.setStartTime(start);
        plan.setEndTime(end);
        return plan;
    }

    private static boolean registered(String planId) {
        // The trigger's schedules form a map of maps of lists of ScheduleInfo, and the stream
        // flattens both levels.
        return ScheduleService.getInstance().getTrigger().getSchedules().values().stream()
                .flatMap(byPlan -> byPlan.values().stream()).flatMap(Collection::stream)
                .map(ScheduleInfo::getId).anyMatch(planId::equals);
    }

    /** Messages published to the queue of this message type for these task ids (the queue is left as it is). */
    private static List<JSONObject> messages(String messageType, Set<String> taskIds) {
        // Queues are named "schedule_" plus the message type, and each entry is parsed as a JSON
        // object.
        return LocalQueues.get("schedule_" + messageType).stream().map(JSON::parseObject)
                .filter(m -> taskIds.contains(m.getString("taskId"))).collect(Collectors.toList());
    }

    /** A parameter the message serializer cannot write. */
    public static class Unsendable {
        /**
         * fastjson serializes beans through their getters, so this throwing getter makes the
         * message fail to serialize.
         */
        public String getValue() {
            throw new IllegalStateException("not serializable");
        }
    }

    /** The task class of the test jobs: records each run's parameters; fails when asked to. */
    public static class RecordingTask implements Task {
        /**
         * Static and concurrent because tasks run on service threads, not on the test thread.
         */
        static final Map<String, Map<String, Object>> RUNS = new ConcurrentHashMap<>();
        private String taskId;

        @Override
        public void execute(RequestContext rc, Map<String, Object> param) {
            if (param.containsKey("fail")) {
                // The value of "fail" becomes the exception message, and it ends up as the task's
                // status description.
                throw new KDException(new kd.bos.exception.ErrorCode("TEST_FAIL", "%s"), param.get("fail"));
            }
            RUNS.put(taskId, param);
        }

        @Override
        public void stop() {
            // A stopped task's recorded run is removed.
            RUNS.remove(taskId);
        }

        @Override
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
    }
}
