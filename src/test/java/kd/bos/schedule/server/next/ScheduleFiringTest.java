/*
 * Writes one task definition, several jobs and plans into the account's database, starts the
 * schedule service, and then checks what its monitor has produced: rows in T_SCH_TASK, the
 * schedules the trigger holds, and the JSON messages in the local queue "schedule_BIZJOB". All
 * tests share the one service and database started in startService. Tests therefore run in any
 * order against fires that keep piling up, and they read the earliest or matching rows rather than
 * expect a fresh state. Every check of the service's work polls with await up to BOUND instead of
 * sleeping for a fixed time.
 */
package kd.bos.schedule.server.next;

import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.column;
import static kd.bos.schedule.ServiceTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.LocalQueues;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.server.ScheduleService;

/**
 * Plans in the account's database are scanned by the started service, fire on their cron
 * and are dispatched (task row + MQ message); sharding, disabled plans/jobs and retries.
 */
class ScheduleFiringTest {

    /**
     * Quartz seconds field 0/5: each enabled plan using it fires about every 5 seconds, so waiting
     * for two fires stays well inside BOUND.
     */
    private static final String CRON = "0/5 * * * * ?";
    /**
     * Upper bound handed to every await, in whatever unit await reads it.
     */
    private static final long BOUND = 60;
    /** Beyond the 6 hours of points the monitor generates ahead. */
    private static final ZonedDateTime DAILY_AT = ZonedDateTime.now().plusHours(7).truncatedTo(ChronoUnit.MINUTES);

    /** Rows are in the database before the service starts, so the monitor's first scan reads them. */
    @BeforeAll
    static void startService() throws Exception {
        // Every job that job() writes points at this definition, since FTASKDEFINEID is fixed to
        // 'td4'.
        sql("INSERT INTO T_SCH_TASKDEFINE (FID, FNUMBER, FAPPID, FCLASSNAME) VALUES ('td4', 'td4', 'bos', 'demo.Task')");
        // Arguments are id, run mode, FPARAMS, retry count and status; j4 is enabled ("1"), has no
        // parameters and no retries.
        job("j4", "0", null, 0, "1");
        plan("p4", "j4", "1");
        // FPARAMS is JSON whose SHAREPARAMS value is itself a JSON string holding two key/value
        // pairs (a=1, b=2); the sharding test expects one task per pair on each fire.
        job("j4s", "2", "{\"SHAREPARAMS\":\"[{\\\"key\\\":\\\"a\\\",\\\"value\\\":\\\"1\\\"},"
                + "{\\\"key\\\":\\\"b\\\",\\\"value\\\":\\\"2\\\"}]\"}", 0, "1");
        plan("p4s", "j4s", "1");
        // A disabled plan on the enabled job j4.
        plan("p4off", "j4", "0");
        // A disabled job whose plan, p4joboff, is itself enabled.
        job("j4joboff", "0", null, 0, "0");
        plan("p4joboff", "j4joboff", "1");
        // Starts one day after now, so it must not fire during the run even though it uses CRON.
        plan("p4later", "j4", "1", 86_400_000L, CRON);
        // Started a day ago, firing daily at DAILY_AT's hour and minute; for example, DAILY_AT
        // 15:42 gives "0 42 15 * * ?".
        plan("p4daily", "j4", "1", -86_400_000L, "0 " + DAILY_AT.getMinute() + " " + DAILY_AT.getHour() + " * * ?");
        // One retry allowed; the retry test depends on this.
        job("j4r", "0", null, 1, "1");
        plan("p4r", "j4r", "1");
        // Runs after every insert above, and sets schedule.retry.interval to "1" for the retry
        // test.
        ServiceTestSupport.start("schedule.retry.interval", "1");
    }

    @Test
    void firedPlanWritesScheduledTaskAndPublishesItsMessage() {
        // The first fire of p4 is awaited before anything is read, because the monitor works
        // asynchronously.
        await("a task of p4", () -> !tasks("p4").isEmpty(), BOUND);
        // tasks() orders by dispatch time, so this is the earliest task of p4.
        String taskId = tasks("p4").get(0);
        assertEquals(List.of("j4"), column("SELECT FJOBID FROM T_SCH_TASK WHERE FID = ?", taskId));
        assertEquals(List.of("SCHEDULED"), column("SELECT FSTATUS FROM T_SCH_TASK WHERE FID = ?", taskId));
        // message() throws AssertionError when no queued message carries this task id.
        JSONObject message = message(taskId);
        assertEquals("j4", message.getJSONObject("jobInfo").getString("id"));
        assertEquals("p4", message.getJSONObject("jobInfo").getString("scheduleId"));
        assertEquals(ServiceTestSupport.ACCOUNT, message.getString("accountId"));
    }

    @Test
    void shardingJobGivesOneTaskPerParameterInOneGroup() {
        // A group with exactly two rows of p4s is one complete fire of the two-parameter job.
        String groupSql = "SELECT FGROUPID FROM T_SCH_TASK WHERE FSCHEDULEID = 'p4s' GROUP BY FGROUPID HAVING COUNT(*) = 2";
        await("a fire of p4s with two shards", () -> !column(groupSql).isEmpty(), BOUND);
        String group = column(groupSql).get(0);
        // column returns strings, so the group id is compared with "0" and turned back into a Long
        // for the next query.
        assertNotEquals("0", group);
        List<String> ids = column("SELECT FID FROM T_SCH_TASK WHERE FGROUPID = ? AND FSCHEDULEID = 'p4s'", Long.valueOf(group));
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
        // Each shard's message carries its own parameter under jobInfo.shardingParam; collecting
        // the keys shows that a and b each appear once.
        Set<String> shards = ids.stream()
                .map(id -> message(id).getJSONObject("jobInfo").getJSONObject("shardingParam").getString("key"))
                .collect(Collectors.toSet());
        assertEquals(Set.of("a", "b"), shards);
        // No fire may give more rows than there are parameters.
        assertTrue(column("SELECT FGROUPID FROM T_SCH_TASK WHERE FSCHEDULEID = 'p4s' GROUP BY FGROUPID HAVING COUNT(*) > 2")
                .isEmpty(), "one fire gives one task per sharding parameter");
    }

    /** Neither a disabled plan, nor the plan of a disabled job, nor a plan whose start time is to come fires. */
    @Test
    void disabledPlanOrJobOrPlanNotYetStartedGivesNoTask() {
        // All of these plans share CRON, so two fires of p4 give them time in which they would
        // have fired if they were going to.
        await("two fires of the enabled plan p4", () -> tasks("p4").size() >= 2, BOUND);
        // Ids of every schedule the trigger holds, taken from its nested maps.
        Set<String> registered = registered().stream().map(info -> info.getId()).collect(Collectors.toSet());
        assertTrue(registered.contains("p4"));
        assertFalse(registered.contains("p4off"));
        assertFalse(registered.contains("p4joboff"));
        assertTrue(tasks("p4off").isEmpty());
        assertTrue(tasks("p4joboff").isEmpty());
        assertTrue(tasks("p4later").isEmpty());
    }

    /** Two monitor cycles on, a daily plan whose time is 7 hours away is still held, with that time next. */
    @Test
    void planDueBeyondTheHoursGeneratedAheadStaysRegistered() {
        await("two fires of p4", () -> tasks("p4").size() >= 2, BOUND);
        // Fails the test if the monitor has dropped the daily plan.
        ScheduleInfo daily = registered().stream().filter(info -> "p4daily".equals(info.getId())).findFirst()
                .orElseThrow(() -> new AssertionError("p4daily has left the trigger"));
        // peek gives the next held point, which must be exactly DAILY_AT; DAILY_AT was truncated
        // to minutes so that it matches the cron's zero seconds.
        assertEquals(DAILY_AT.toInstant(), daily.getPointOfTime().peek().toInstant());
    }

    /**
     * The retried task is failed as well; a later group's retry shows a retry round has passed
     * since, and the first group must still hold its two tries only.
     */
    @Test
    void failedTaskOfJobWithOneRetryIsSentAgainOnceInItsGroup() {
        // Waits for the first task of p4r and takes the earliest.
        await("a task of p4r", () -> !tasks("p4r").isEmpty(), BOUND);
        String first = tasks("p4r").get(0);
        String group = column("SELECT FGROUPID FROM T_SCH_TASK WHERE FID = ?", first).get(0);
        assertNotEquals("0", group);
        // Marks the task failed directly in the table, as a worker reporting a failure would.
        sql("UPDATE T_SCH_TASK SET FSTATUS = 'FAILED' WHERE FID = ?", first);
        // A row of the same group with FEXCUTETIME 2 is taken as the retry of the first try.
        String retrySql = "SELECT FID FROM T_SCH_TASK WHERE FGROUPID = ? AND FEXCUTETIME = 2 AND FJOBID = 'j4r'";
        await("the retry of " + first, () -> !column(retrySql, Long.valueOf(group)).isEmpty(), BOUND);
        String retry = column(retrySql, Long.valueOf(group)).get(0);
        // The retry is a new row, not the first one re-sent.
        assertNotEquals(first, retry);
        assertEquals(List.of("p4r"), column("SELECT FSCHEDULEID FROM T_SCH_TASK WHERE FID = ?", retry));
        // The retry's message is published under its own task id.
        assertEquals(retry, message(retry).getString("taskId"));
        // Failing the retry too exhausts the one allowed retry, so the first group must get no
        // third row.
        sql("UPDATE T_SCH_TASK SET FSTATUS = 'FAILED' WHERE FID = ?", retry);

        // Waits for a fire of p4r in another group.
        await("a second group of p4r", () -> !column("SELECT FID FROM T_SCH_TASK WHERE FSCHEDULEID = 'p4r' AND FGROUPID <> ?",
                Long.valueOf(group)).isEmpty(), BOUND);
        // The earliest of the later tasks, in dispatch-time order.
        String later = column("SELECT FID FROM T_SCH_TASK WHERE FSCHEDULEID = 'p4r' AND FGROUPID <> ? ORDER BY FDISPATCHTIME",
                Long.valueOf(group)).get(0);
        String laterGroup = column("SELECT FGROUPID FROM T_SCH_TASK WHERE FID = ?", later).get(0);
        sql("UPDATE T_SCH_TASK SET FSTATUS = 'FAILED' WHERE FID = ?", later);
        // Seeing this later group's retry shows that a retry round has run after the first group's
        // retry failed.
        await("the retry of " + later, () -> !column(retrySql, Long.valueOf(laterGroup)).isEmpty(), BOUND);
        // Only the first try and its one retry remain in the first group.
        assertEquals(2, column("SELECT FID FROM T_SCH_TASK WHERE FGROUPID = ?", Long.valueOf(group)).size());
    }

    /**
     * Each job gets FJOBTYPE 'BIZ' and the task definition td4; id is used as number and name too.
     */
    private static void job(String id, String runMode, String params, int retries, String status) {
        sql("INSERT INTO T_SCH_JOB (FID, FNUMBER, FNAME, FTASKDEFINEID, FJOBTYPE, FRUNMODE, FPARAMS, FRETRYTIME, FSTATUS) "
                + "VALUES (?, ?, ?, 'td4', 'BIZ', ?, ?, ?, ?)", id, id, id, runMode, params, retries, status);
    }

    /**
     * Default plan: started a day ago and firing on CRON.
     */
    private static void plan(String id, String jobId, String status) {
        plan(id, jobId, status, -86_400_000L, CRON);
    }

    /**
     * startFromNow is an offset in milliseconds from now (negative means past); the end is two
     * days on, so the window covers the whole run.
     */
    private static void plan(String id, String jobId, String status, long startFromNow, String cron) {
        long now = System.currentTimeMillis();
        sql("INSERT INTO T_SCH_SCHEDULE (FID, FNUMBER, FJOBID, FSTARTTIME, FENDTIME, FSTATUS, FPLAN, FREPEATMODE) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, 'def')", id, id, jobId, new Timestamp(now + startFromNow),
                new Timestamp(now + 2 * 86_400_000L), status, cron);
    }

    /**
     * Flattens the trigger's map of maps of lists into one list of all registered schedules.
     */
    private static List<ScheduleInfo> registered() {
        return ScheduleService.getInstance().getTrigger().getSchedules().values().stream()
                .flatMap(byPlan -> byPlan.values().stream()).flatMap(List::stream).collect(Collectors.toList());
    }

    /**
     * Sorted by FDISPATCHTIME so that get(0) is the earliest task of the plan.
     */
    private static List<String> tasks(String planId) {
        return column("SELECT FID FROM T_SCH_TASK WHERE FSCHEDULEID = ? ORDER BY FDISPATCHTIME", planId);
    }

    /** The message of the task in the MQ stand-in's job queue; fails when there is none. */
    private static JSONObject message(String taskId) {
        // Each queued string is parsed as JSON, and the first one whose taskId matches is used.
        return LocalQueues.get("schedule_BIZJOB").stream().map(JSON::parseObject)
                .filter(m -> taskId.equals(m.getString("taskId"))).findFirst()
                .orElseThrow(() -> new AssertionError("no message for task " + taskId));
    }
}
