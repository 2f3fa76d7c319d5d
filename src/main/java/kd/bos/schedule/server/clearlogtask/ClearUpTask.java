package kd.bos.schedule.server.clearlogtask;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Clear-up job of the master, dispatched once per elected account after an executor node left:
 * in the account it runs for, every task still RUNNING on an executor that is no longer registered
 * under the executor path is marked DISCONNECTED. The task's run-at column names its executor.
 */
public class ClearUpTask implements Task {

    private static final Log logger = LogFactory.getLog(ClearUpTask.class);
    private static final DBRoute ROUTE = DBRoute.basedata;

    private static final String RUNNING = "RUNNING";
    private static final String DISCONNECTED = "DISCONNECTED";

    private static final String RUNNING_SQL = "SELECT FID, FRUNAT FROM T_SCH_TASK WHERE FSTATUS = ?";
    private static final String DISCONNECT_SQL = "UPDATE T_SCH_TASK SET FSTATUS = ?, FSTATUSDESC = ?, FENDTIME = ? "
            + "WHERE FID = ? AND FSTATUS = ?";

    private String taskId;
    /**
     * Volatile, so a stop() from another thread is seen by the loop in execute.
     */
    private volatile boolean stopped = false;

    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> param) throws KDException {
        // Used only in the log lines.
        String accountId = rc == null ? null : rc.getAccountId();
        ActiveKeyValueStore zkStore = ActiveKeyValueStore.create();
        String executorPath = ZkConfig.getExecutorServerPath();
        // Without the registry no executor can be told alive, so nothing is marked.
        if (zkStore.exists(executorPath) == null) {
            logger.info("Schedule***ClearUpTask {}: executor path {} not found, nothing cleared in account {}",
                    taskId, executorPath, accountId);
            return;
        }
        // Read once, before the tasks are queried. FRUNAT must equal a child name exactly, case
        // included.
        Set<String> liveExecutors = new HashSet<>(zkStore.getChildren(executorPath));

        // All RUNNING tasks are loaded first; the updates then go row by row.
        List<String[]> running = DB.query(ROUTE, RUNNING_SQL,
                new Object[] {new SqlParameter(":FSTATUS", Types.VARCHAR, RUNNING)}, rs -> {
                    List<String[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new String[] {rs.getString("FID"), rs.getString("FRUNAT")});
                    }
                    return rows;
                });

        // Loaded once per run; every task marked gets the same text.
        String desc = ResManager.loadKDString("执行服务器连接中断", "ClearUpTask_0", "bos-schedule-core");
        int cleared = 0;
        for (String[] row : running) {
            // Checked between tasks, so tasks already marked stay marked when the job stops early.
            if (stopped) {
                logger.info("Schedule***ClearUpTask {} stopped", taskId);
                break;
            }
            String runAt = row[1];
            // A task not yet placed on an executor names none, so it cannot have lost one.
            if (runAt == null || runAt.trim().isEmpty() || liveExecutors.contains(runAt)) {
                continue;
            }
            Object[] params = new Object[] {
                    new SqlParameter(":FSTATUS", Types.VARCHAR, DISCONNECTED),
                    new SqlParameter(":FSTATUSDESC", Types.VARCHAR, desc),
                    new SqlParameter(":FENDTIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                    new SqlParameter(":FID", Types.VARCHAR, row[0]),
                    new SqlParameter(":FSTATUS", Types.VARCHAR, RUNNING)};
            // Only while still RUNNING, so a task that ended meanwhile keeps its own status.
            if (DB.execute(ROUTE, DISCONNECT_SQL, params) > 0) {
                // Counts only rows this statement changed.
                cleared++;
                logger.info("Schedule***ClearUpTask {}: task {} on departed executor {} marked {}", taskId, row[0], runAt,
                        DISCONNECTED);
            }
        }
        logger.info("Schedule***ClearUpTask {} done in account {}: {} running, {} marked {}, live executors {}",
                taskId, accountId, running.size(), cleared, DISCONNECTED, liveExecutors);
    }

    @Override
    public void stop() throws KDException {
        stopped = true;
    }
}
