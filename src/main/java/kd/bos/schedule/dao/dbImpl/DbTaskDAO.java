/*
 * Persists task rows, reads them one at a time or in batches, and updates their status. row and
 * toTaskInfo map TaskInfo fields to the columns in COLUMNS order, converting times with timestamp
 * and millis. updateStatus chooses one of four UPDATE statements by status so that run and end
 * times follow the status. setStop records the stop request in a distributed cache and TaskCache
 * instead of the table. Deletes by plan or by job run on a pool thread that rebuilds the request
 * context from the caller's tenant, account and user.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.threads.ThreadPools;

/**
 * Tasks in the current account's database (T_SCH_TASK), one row per dispatched run of a job.
 * Times are kept as timestamps; a time of 0 in TaskInfo is stored as null and read back as 0.
 */
public class DbTaskDAO implements TaskDao {

    private static final Log logger = LogFactory.getLog(DbTaskDAO.class);
    private static final DBRoute ROUTE = DBRoute.basedata;

    /** Ids per IN list when reading many tasks. */
    private static final int IN_BATCH = 500;
    /** Length of the status description column. */
    private static final int STATUS_DESC_LENGTH = 1000;

    /**
     * Status values are compared case-sensitively, so "running" does not count as RUNNING.
     */
    private static final String RUNNING = "RUNNING";
    private static final String SCHEDULED = "SCHEDULED";
    /** Statuses that end a task: the end time is recorded with them. */
    private static final Set<String> FINAL_STATUSES = new HashSet<>(
            Arrays.asList("COMPLETED", "FAILED", "ABORTED", "TIMEOUT", "SKIP", "DISCONNECTED"));

    /**
     * Shared by INSERT_SQL, GET_SQL and the batched read: 22 columns, matching the 22 placeholders
     * and the order of row and toTaskInfo.
     */
    private static final String COLUMNS = "FID, FJOBID, FSCHEDULEID, FDISPATCHTIME, FRUNTIME, FENDTIME, FSCHEDULETIME, "
            + "FPROGRESS, FRUNAT, FSTATUS, FSTATUSDESC, FTIMEOUT, FRETRYTIME, FRETRYCODE, FGROUPID, FEXCUTETIME, "
            + "FROUTEMODE, FCANSTOP, FINSTANCEID, FAPPID, FJOBTYPE, FMESSAGEID";

    private static final String INSERT_SQL = "INSERT INTO T_SCH_TASK (" + COLUMNS + ") "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String GET_SQL = "SELECT " + COLUMNS + " FROM T_SCH_TASK WHERE FID = ?";

    /**
     * Used for any status that is not RUNNING, SCHEDULED or final; run and end times are left
     * unchanged.
     */
    private static final String STATUS_SQL = "UPDATE T_SCH_TASK SET FSTATUS = ?, FSTATUSDESC = ? WHERE FID = ?";
    /**
     * RUNNING also stamps the run time.
     */
    private static final String STATUS_RUNNING_SQL =
            "UPDATE T_SCH_TASK SET FSTATUS = ?, FSTATUSDESC = ?, FRUNTIME = ? WHERE FID = ?";
    /**
     * A final status also stamps the end time.
     */
    private static final String STATUS_FINAL_SQL =
            "UPDATE T_SCH_TASK SET FSTATUS = ?, FSTATUSDESC = ?, FENDTIME = ? WHERE FID = ?";
    /**
     * SCHEDULED clears both times, so a task set back to SCHEDULED no longer carries the times of
     * an earlier run.
     */
    private static final String STATUS_SCHEDULED_SQL =
            "UPDATE T_SCH_TASK SET FSTATUS = ?, FSTATUSDESC = ?, FRUNTIME = NULL, FENDTIME = NULL WHERE FID = ?";

    private static final String DELETE_BY_SCHEDULE_SQL = "DELETE FROM T_SCH_TASK WHERE FSCHEDULEID = ?";
    private static final String DELETE_BY_JOB_SQL = "DELETE FROM T_SCH_TASK WHERE FJOBID = ?";

    private static final String STOP_CACHE_TYPE = "TASK";

    /**
     * Created on first use by getCache and then shared by every instance.
     */
    private static volatile DistributeSessionlessCache cache;

    /**
     * The task, or null when no task has this id.
     */
    @Override
    public TaskInfo get(String taskId) {
        // A null id gives null without a query.
        if (taskId == null) {
            return null;
        }
        // Only the first row is mapped.
        return DB.query(ROUTE, GET_SQL, new Object[] {idParam(taskId)}, rs -> rs.next() ? toTaskInfo(rs) : null);
    }

    /**
     * The tasks of these ids that exist, in the order of the ids (each once).
     */
    @Override
    public List<TaskInfo> get(List<String> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Repeated ids are dropped in first-seen order; the LinkedHashSet leaves at most one null,
        // which remove(null) takes out.
        List<String> ids = new ArrayList<>(new LinkedHashSet<>(taskIds));
        ids.remove(null);
        Map<String, TaskInfo> found = new HashMap<>(ids.size() * 2);
        // Each query carries at most IN_BATCH ids, for example 1200 ids give queries of 500, 500
        // and 200.
        for (int from = 0; from < ids.size(); from += IN_BATCH) {
            List<String> part = ids.subList(from, Math.min(from + IN_BATCH, ids.size()));
            StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(" FROM T_SCH_TASK WHERE FID IN (");
            Object[] params = new Object[part.size()];
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params[i] = idParam(part.get(i));
            }
            sql.append(")");
            // Tasks from every batch are merged into one map keyed by id.
            found.putAll(DB.query(ROUTE, sql.toString(), params, rs -> {
                Map<String, TaskInfo> tasks = new HashMap<>(part.size() * 2);
                while (rs.next()) {
                    TaskInfo task = toTaskInfo(rs);
                    tasks.put(task.getId(), task);
                }
                return tasks;
            }));
        }
        List<TaskInfo> tasks = new ArrayList<>(found.size());
        // The result follows the order of the ids, not the database's order. For example ids [b,
        // a, c] with no task c give [task b, task a].
        for (String id : ids) {
            TaskInfo task = found.get(id);
            if (task != null) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public void save(TaskInfo task) {
        // A single task is inserted directly, not as a batch.
        DB.execute(ROUTE, INSERT_SQL, row(task));
    }

    @Override
    public void save(TaskInfo[] tasks) {
        // Null or empty input writes nothing.
        if (tasks == null || tasks.length == 0) {
            return;
        }
        List<Object[]> rows = new ArrayList<>(tasks.length);
        for (TaskInfo task : tasks) {
            rows.add(row(task));
        }
        DB.executeBatch(ROUTE, INSERT_SQL, rows);
    }

    /**
     * Flags the task to stop: "stop" in the distributed cache under type TASK and key
     * accountId_STOP_taskId, and in this node's TaskCache.
     */
    @Override
    public void setStop(String taskId) {
        // Without a request context the account id is null and the key starts with "null_STOP_".
        String accountId = RequestContext.get() == null ? null : RequestContext.get().getAccountId();
        // For example account acc1 and task t9 give the key "acc1_STOP_t9".
        getCache().put(STOP_CACHE_TYPE, accountId + "_STOP_" + taskId, "stop");
        TaskCache.setStopStatus(taskId);
        logger.info("Schedule***task {} of account {} is asked to stop", taskId, accountId);
    }

    @Override
    public boolean updateStatus(String taskId, String status) {
        // A null description is written as null and overwrites any earlier one.
        return updateStatus(taskId, status, null);
    }

    /**
     * Sets the task's status and description; RUNNING also records the run time, an ending
     * status (COMPLETED, FAILED, ABORTED, TIMEOUT, SKIP, DISCONNECTED) the end time, and
     * SCHEDULED clears both. False when no task has this id.
     */
    @Override
    public boolean updateStatus(String taskId, String status, String statusDesc) {
        // A null id returns false without an update.
        if (taskId == null) {
            return false;
        }
        // Descriptions longer than the column are cut, for example a 1500-character description
        // keeps its first 1000.
        String desc = statusDesc != null && statusDesc.length() > STATUS_DESC_LENGTH
                ? statusDesc.substring(0, STATUS_DESC_LENGTH) : statusDesc;
        SqlParameter statusParam = new SqlParameter(":FSTATUS", Types.VARCHAR, status);
        SqlParameter descParam = new SqlParameter(":FSTATUSDESC", Types.VARCHAR, desc);
        // One timestamp is taken and used only by the RUNNING and final statements.
        SqlParameter nowParam = new SqlParameter(":FTIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
        int count;
        if (RUNNING.equals(status)) {
            count = DB.execute(ROUTE, STATUS_RUNNING_SQL, new Object[] {statusParam, descParam, nowParam, idParam(taskId)});
        } else if (status != null && FINAL_STATUSES.contains(status)) {
            count = DB.execute(ROUTE, STATUS_FINAL_SQL, new Object[] {statusParam, descParam, nowParam, idParam(taskId)});
        } else if (SCHEDULED.equals(status)) {
            count = DB.execute(ROUTE, STATUS_SCHEDULED_SQL, new Object[] {statusParam, descParam, idParam(taskId)});
        } else {
            count = DB.execute(ROUTE, STATUS_SQL, new Object[] {statusParam, descParam, idParam(taskId)});
        }
        logger.debug("Schedule***task {} status {} ({}): {}", taskId, status, desc, count > 0);
        // True only when a row matched the id.
        return count > 0;
    }

    /**
     * Deletes the plan's tasks on a thread of its own, in the current account.
     */
    @Override
    public void asynDeleteTaskByScheduleId(String scheduleId) {
        // The thread name and the FSCHEDULEID parameter are passed on to asynDelete.
        asynDelete("BOSSchedule-DeleteTaskBySchedule", DELETE_BY_SCHEDULE_SQL, ":FSCHEDULEID", scheduleId);
    }

    /**
     * Deletes the job's tasks on a thread of its own, in the current account.
     */
    @Override
    public void asynDeleteTaskByJobId(String jobId) {
        asynDelete("BOSSchedule-DeleteTaskByJob", DELETE_BY_JOB_SQL, ":FJOBID", jobId);
    }

    private void asynDelete(String threadName, String sql, String paramName, String value) {
        // A null id schedules nothing.
        if (value == null) {
            return;
        }
        // The context is read here on the calling thread and captured by the lambda, because the
        // pool thread starts with a context of its own.
        RequestContext rc = RequestContext.get();
        String tenantId = rc == null ? null : rc.getTenantId();
        String accountId = rc == null ? null : rc.getAccountId();
        String userId = rc == null ? null : rc.getUserId();
        ThreadPools.executeOnce(threadName, () -> {
            // The delete must run under the caller's tenant, account and user, so the context is
            // rebuilt first.
            RequestContextUtils.createRequestContext(tenantId, accountId, userId);
            try {
                int count = DB.execute(ROUTE, sql, new Object[] {new SqlParameter(paramName, Types.VARCHAR, value)});
                logger.info("Schedule***deleted {} tasks of {} {} in account {}", count, paramName, value, accountId);
            } catch (Exception e) {
                logger.error("Schedule***delete tasks of " + paramName + " " + value + " failed", e);
            }
        });
    }

    /**
     * Created lazily on the first call.
     */
    private static DistributeSessionlessCache getCache() {
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
        }
        return cache;
    }

    /**
     * Order must match COLUMNS. Times of 0 are bound as NULL, and canStop as '1'/'0'.
     */
    private static Object[] row(TaskInfo task) {
        return new Object[] {
                idParam(task.getId()),
                new SqlParameter(":FJOBID", Types.VARCHAR, task.getJobId()),
                new SqlParameter(":FSCHEDULEID", Types.VARCHAR, task.getScheduleId()),
                new SqlParameter(":FDISPATCHTIME", Types.TIMESTAMP, timestamp(task.getDispachTime())),
                new SqlParameter(":FRUNTIME", Types.TIMESTAMP, timestamp(task.getRunTime())),
                new SqlParameter(":FENDTIME", Types.TIMESTAMP, timestamp(task.getEndTime())),
                new SqlParameter(":FSCHEDULETIME", Types.TIMESTAMP, timestamp(task.getScheduleTime())),
                new SqlParameter(":FPROGRESS", Types.INTEGER, task.getProgress()),
                new SqlParameter(":FRUNAT", Types.VARCHAR, task.getRunAt()),
                new SqlParameter(":FSTATUS", Types.VARCHAR, task.getStatus()),
                new SqlParameter(":FSTATUSDESC", Types.VARCHAR, task.getStatusDesc()),
                new SqlParameter(":FTIMEOUT", Types.INTEGER, task.getTimeOut()),
                new SqlParameter(":FRETRYTIME", Types.INTEGER, task.getRetryTime()),
                new SqlParameter(":FRETRYCODE", Types.VARCHAR, task.getRetryCode()),
                new SqlParameter(":FGROUPID", Types.BIGINT, task.getGroupId()),
                new SqlParameter(":FEXCUTETIME", Types.INTEGER, task.getExcuteTime()),
                new SqlParameter(":FROUTEMODE", Types.VARCHAR, task.getRouteMode()),
                new SqlParameter(":FCANSTOP", Types.CHAR, task.getCanStop() ? "1" : "0"),
                new SqlParameter(":FINSTANCEID", Types.VARCHAR, task.getInstanceId()),
                new SqlParameter(":FAPPID", Types.VARCHAR, task.getAppid()),
                new SqlParameter(":FJOBTYPE", Types.VARCHAR, task.getJobType() == null ? null : task.getJobType().name()),
                new SqlParameter(":FMESSAGEID", Types.VARCHAR, task.getMessageId())};
    }

    /**
     * Null times read back as 0 through millis, and null numbers as 0 through getInt and getLong.
     */
    private static TaskInfo toTaskInfo(ResultSet rs) throws SQLException {
        TaskInfo task = new TaskInfo();
        task.setId(rs.getString("FID"));
        task.setJobId(rs.getString("FJOBID"));
        task.setScheduleId(rs.getString("FSCHEDULEID"));
        task.setDispachTime(millis(rs.getTimestamp("FDISPATCHTIME")));
        task.setRunTime(millis(rs.getTimestamp("FRUNTIME")));
        task.setEndTime(millis(rs.getTimestamp("FENDTIME")));
        task.setScheduleTime(millis(rs.getTimestamp("FSCHEDULETIME")));
        task.setProgress(rs.getInt("FPROGRESS"));
        task.setRunAt(rs.getString("FRUNAT"));
        task.setStatus(rs.getString("FSTATUS"));
        task.setStatusDesc(rs.getString("FSTATUSDESC"));
        task.setTimeOut(rs.getInt("FTIMEOUT"));
        task.setRetryTime(rs.getInt("FRETRYTIME"));
        task.setRetryCode(rs.getString("FRETRYCODE"));
        task.setGroupId(rs.getLong("FGROUPID"));
        task.setExcuteTime(rs.getInt("FEXCUTETIME"));
        task.setRouteMode(rs.getString("FROUTEMODE"));
        task.setCanStop(rs.getBoolean("FCANSTOP"));
        task.setInstanceId(rs.getString("FINSTANCEID"));
        task.setAppid(rs.getString("FAPPID"));
        // Unlike DbJobDAO, a missing or unknown job type reads back as null, not BIZ.
        task.setJobType(jobType(rs.getString("FJOBTYPE")));
        task.setMessageId(rs.getString("FMESSAGEID"));
        return task;
    }

    private static JobType jobType(String value) {
        if (value != null) {
            for (JobType type : JobType.values()) {
                // The value is trimmed and compared ignoring case.
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Zero or negative millis become NULL, for example an unset end time of 0.
     */
    private static Timestamp timestamp(long millis) {
        return millis > 0 ? new Timestamp(millis) : null;
    }

    /**
     * Inverse of timestamp: NULL becomes 0.
     */
    private static long millis(Timestamp time) {
        return time == null ? 0L : time.getTime();
    }

    private static SqlParameter idParam(String taskId) {
        return new SqlParameter(":FID", Types.VARCHAR, taskId);
    }
}
