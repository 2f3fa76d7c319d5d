package kd.bos.schedule.server.realtime;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.executor.JavaTaskRunner;
import kd.bos.schedule.message.SchThreadPoolWrapper;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Runs a realtime job's task class on this node, on a pool thread under the message's account,
 * and records the task RUNNING, then COMPLETED or FAILED.
 */
public class RealtimeExecutor implements Executor {

    private static final Log log = LogFactory.getLog(RealtimeExecutor.class);
    // how long a run waits for its task row to be committed by the dispatcher
    private static final long TASK_ROW_WAIT_MS = 30000L;
    /**
     * Longer failure descriptions are cut to this many characters.
     */
    private static final int STATUS_DESC_LENGTH = 50;
    /**
     * Shared by all instances and sized once, when the class loads.
     */
    private static final SchThreadPoolWrapper pool = new SchThreadPoolWrapper("BOSSchedule-RealtimeExecutor", ZkConfig.getNumOfWorkThread());

    @Override
    public void processMessage(MessageInfo message, MessageAcker acker) {
        // Returns at once so the dispatcher's transaction can commit; the run waits for that
        // commit in markRunning.
        pool.execute(() -> runTask(message));
    }

    private void runTask(MessageInfo message) {
        String taskId = message.getTaskId();
        try {
            // Set on the pool thread itself, before any DAO call, so the task runs under the
            // message's account.
            RequestContextUtils.createRequestContext(message.getTenantId(), message.getAccountId(), message.getUserId());
            TaskDao taskDao = new DbTaskDAO();
            // False after about 30 s without a row to update; the task is then not run at all.
            if (!markRunning(taskDao, taskId)) {
                log.error("Schedule***realtime task row not found, task not run, taskId=" + taskId);
                return;
            }
            try {
                JavaTaskRunner.run(RequestContext.get(), message.getJobInfo(), taskId);
                taskDao.updateStatus(taskId, "COMPLETED");
                log.info("Schedule***realtime task completed, taskId={}", taskId);
            } catch (Throwable t) {
                log.error("Schedule***realtime task failed, taskId=" + taskId, t);
                taskDao.updateStatus(taskId, "FAILED", statusDesc(t));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            log.error("Schedule***realtime task status not recorded, taskId=" + taskId, e);
        }
    }

    /**
     * The dispatcher saves the task row in a transaction that commits after processMessage
     * returns, so the row is retried until it can be set RUNNING.
     */
    private static boolean markRunning(TaskDao taskDao, String taskId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TASK_ROW_WAIT_MS;
        while (true) {
            try {
                // False means the row is not visible yet. An exception, such as a locked row, is
                // treated the same and retried.
                if (taskDao.updateStatus(taskId, "RUNNING")) {
                    return true;
                }
            } catch (RuntimeException e) {
                log.debug("Schedule***realtime task row busy, taskId={}", taskId);
            }
            // Checked after each attempt, so the row is tried every 100 ms, about 300 times in 30
            // s.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(100L);
        }
    }

    private static String statusDesc(Throwable t) {
        // E.g. an 80-character message keeps its first 50 characters; a null message gives the
        // class's simple name.
        String desc = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        return desc.length() > STATUS_DESC_LENGTH ? desc.substring(0, STATUS_DESC_LENGTH) : desc;
    }
}
