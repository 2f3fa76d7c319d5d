package kd.bos.schedule.server.realtime;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.schedulecreator.SchVisitorStatus;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.schedule.utils.RequestContextUtils;

/**
 * Retries of failed tasks, on the master. Every interval (setting), for each elected account, a
 * FAILED task is sent again when its job allows more retries than its group has had: the tries of a
 * group are its tasks' execute counts (1 for the first run), so a job with n retries runs at most
 * n + 1 times per group. The new task joins the failed task's group with the next execute count.
 * Only the newest task of a group is looked at, and groups of sharding jobs are left alone (their
 * tasks share one group and count shards, not tries).
 */
public class RetryRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(RetryRunnable.class);
    private static final DBRoute ROUTE = DBRoute.basedata;

    /** Setting: seconds between two retry rounds. */
    private static final String INTERVAL_SETTING = "schedule.retry.interval";
    /**
     * Used when the property is missing or not a number.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 15;

    private static final String FAILED = "FAILED";

    /**
     * Failed tasks that still have a try left by the task's own copy of the retry count, and that
     * are the newest try of their group.
     */
    private static final String FAILED_TASKS_SQL = "SELECT t.FID, t.FJOBID, t.FSCHEDULEID, t.FGROUPID, t.FEXCUTETIME, "
            + "t.FSCHEDULETIME FROM T_SCH_TASK t WHERE t.FSTATUS = ? AND t.FGROUPID <> 0 AND t.FRETRYTIME > 0 "
            + "AND t.FEXCUTETIME <= t.FRETRYTIME AND (t.FROUTEMODE IS NULL OR t.FROUTEMODE NOT IN (?, ?)) "
            + "AND NOT EXISTS (SELECT 1 FROM T_SCH_TASK t2 WHERE t2.FGROUPID = t.FGROUPID AND t2.FJOBID = t.FJOBID "
            + "AND t2.FEXCUTETIME > t.FEXCUTETIME) ORDER BY t.FDISPATCHTIME";

    private final ScheduleVisitor visitor;
    /**
     * A monitor of its own, so stop() can wake the wait early.
     */
    private final Object sleeper = new Object();
    private volatile boolean stopped = false;
    private final JobDispatcher jobDispatcher = new JobDispatcherProxy();

    public RetryRunnable(ScheduleVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void run() {
        logger.info("Schedule***RetryRunnable started");
        while (!stopped) {
            synchronized (sleeper) {
                try {
                    // Waits before the first round, so rounds start one interval after run begins.
                    // The interval is re-read each round, and an early wake-up only brings the
                    // round forward.
                    sleeper.wait(Integer.getInteger(INTERVAL_SETTING, DEFAULT_INTERVAL_SECONDS) * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // A stop during the wait runs no further round.
            if (stopped) {
                break;
            }
            try {
                retryRound();
            } catch (Throwable t) {
                logger.error("Schedule***RetryRunnable round error", t);
            }
        }
        logger.info("Schedule***RetryRunnable stopped");
    }

    /**
     * Ends the loop; a round under way finishes its current task first.
     */
    public void stop() {
        stopped = true;
        synchronized (sleeper) {
            sleeper.notifyAll();
        }
    }

    private void retryRound() {
        // Paused: this round is skipped, but the loop keeps going.
        if (visitor.getStatus() == SchVisitorStatus.Paused) {
            return;
        }
        ScheduleService service = ScheduleService.getInstance();
        ObjectFactory objectFactory = service == null ? null : service.getObjectFactory();
        // No service or factory yet: this round is skipped.
        if (objectFactory == null) {
            return;
        }
        for (Account account : visitor.getElectedAccountsOfCluster().values()) {
            if (stopped) {
                return;
            }
            try {
                // Switched per account so the query and the dispatch run in that account. A
                // failure ends only this account's round.
                RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), null);
                retryAccount(account, objectFactory.getJobDao());
            } catch (Exception e) {
                logger.error("Schedule***RetryRunnable error in account " + account.getAccountId(), e);
            }
        }
    }

    private void retryAccount(Account account, JobDao jobDao) {
        // Order matches the ? marks: the status, then the two excluded route modes.
        Object[] params = new Object[] {
                new SqlParameter(":FSTATUS", Types.VARCHAR, FAILED),
                new SqlParameter(":FROUTEMODE", Types.VARCHAR, RouteMode.SHARDINGTASK.name()),
                new SqlParameter(":FROUTEMODE", Types.VARCHAR, RouteMode.SHARDINGBROADCAST.name())};
        // Oldest dispatched failures come first.
        List<FailedTask> failedTasks = DB.query(ROUTE, FAILED_TASKS_SQL, params, rs -> {
            List<FailedTask> rows = new ArrayList<>();
            while (rs.next()) {
                FailedTask task = new FailedTask();
                task.id = rs.getString("FID");
                task.jobId = rs.getString("FJOBID");
                task.scheduleId = rs.getString("FSCHEDULEID");
                task.groupId = rs.getLong("FGROUPID");
                task.executeTime = rs.getInt("FEXCUTETIME");
                Timestamp scheduleTime = rs.getTimestamp("FSCHEDULETIME");
                // A null schedule time becomes 0, which leaves the retry's schedule time unset.
                task.scheduleTime = scheduleTime == null ? 0L : scheduleTime.getTime();
                rows.add(task);
            }
            return rows;
        });
        for (FailedTask task : failedTasks) {
            // Checked between tasks, so stop takes effect after the current retry.
            if (stopped) {
                return;
            }
            try {
                // A failed dispatch leaves the task FAILED and still newest in its group, so the
                // next round picks it again.
                retry(task, jobDao);
            } catch (Exception e) {
                logger.error("Schedule***RetryRunnable retry of task " + task.id + " in account " + account.getAccountId()
                        + " failed", e);
            }
        }
    }

    private void retry(FailedTask task, JobDao jobDao) {
        if (StringUtils.isEmpty(task.jobId)) {
            return;
        }
        JobInfo jobInfo = jobDao.get(task.jobId);
        if (jobInfo == null || jobInfo.getId() == null) {
            logger.debug("Schedule***RetryRunnable job {} of task {} not found", task.jobId, task.id);
            return;
        }
        // Tries made so far: the first run and task.executeTime - 1 retries.
        int retriesMade = task.executeTime - 1;
        // The job's current retry count decides, besides the task's copy checked in the query.
        // E.g. retry count 2: executeTime 2 is retried as try 3; executeTime 3 gives retriesMade 2
        // and stops.
        if (jobInfo.getRetryTime() <= retriesMade) {
            return;
        }
        boolean fromPlan = StringUtils.isNotEmpty(task.scheduleId);
        // Cleared so the failed task's id is not carried into the new task.
        jobInfo.setTaskId(null);
        // Same group and a higher execute count, so the query's NOT EXISTS now hides the failed
        // task and it is not retried twice.
        jobInfo.setGroupId(task.groupId);
        jobInfo.setExecuteTime(task.executeTime + 1);
        // A plan's retry is the scheduler's own dispatch: the stored job is used as it is.
        jobInfo.setFromScheduler(fromPlan);
        if (fromPlan) {
            jobInfo.setScheduleId(task.scheduleId);
            jobInfo.setScheduleMsgInfo(MessageCreator.buildScheduleMsgInfo(task.scheduleId));
        }
        if (task.scheduleTime > 0) {
            // The retry keeps the time point the failed task was scheduled for.
            jobInfo.setScheduleTime(task.scheduleTime);
        }
        String newTaskId = jobDispatcher.dispatch(jobInfo);
        logger.info("Schedule***RetryRunnable task {} of job {} failed, sent again as task {} (group {}, try {} of {})",
                task.id, jobInfo.getNumber(), newTaskId, task.groupId, task.executeTime + 1, jobInfo.getRetryTime() + 1);
    }

    /** The columns of a failed task a retry needs. */
    private static final class FailedTask {
        private String id;
        private String jobId;
        private String scheduleId;
        private long groupId;
        private int executeTime;
        private long scheduleTime;
    }
}
