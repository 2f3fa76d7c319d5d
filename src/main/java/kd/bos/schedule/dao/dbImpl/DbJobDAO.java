/*
 * Stores, checks, reads, deletes and enables or disables scheduled jobs with parameterised SQL on
 * the basedata route. save writes each job as two rows with the same id, one in T_SCH_JOB built by
 * jobRow and one in T_SCH_JOB_N built by noticeRow, in two batch inserts. get joins both tables
 * and the task definition, and toJobInfo turns the row back into a JobInfo. Flags are stored as
 * '1'/'0' chars through flag, and route modes as the codes "0" to "2", which runMode and routeMode
 * translate in both directions.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PluginType;
import kd.bos.schedule.api.RouteMode;

/**
 * Jobs in the current account's database: T_SCH_JOB, with notification settings in T_SCH_JOB_N;
 * the task definition (T_SCH_TASKDEFINE) a job names gives its class and app when it has them.
 */
public class DbJobDAO implements JobDao {

    private static final Log logger = LogFactory.getLog(DbJobDAO.class);
    /**
     * Every statement in this class goes to this one route.
     */
    private static final DBRoute ROUTE = DBRoute.basedata;

    /** Ids per IN list when checking many jobs. */
    private static final int IN_BATCH = 500;

    /**
     * isExist only asks whether a row comes back, so selecting FID alone is enough.
     */
    private static final String EXIST_SQL = "SELECT FID FROM T_SCH_JOB WHERE FID = ?";

    /**
     * Both joins are outer, so a job with no notification row or no task definition still comes
     * back, with those columns null; t4.fappid is aliased fdefappid so that reading by column name
     * can tell it apart from t3.fappid.
     */
    private static final String GET_SQL = "SELECT t3.fid, t3.fnumber, t3.fname, t3.flname, t3.fappid, t3.fjobtype, "
            + "t3.ftaskclassname, t3.frunbyuserid, t3.frunbyorgid, t3.frunbylang, t3.fparams, t3.fconcurrent, "
            + "t3.fstrategy, t3.frunmode, t3.fretrytime, t3.fretrycode, t3.ftimeout, t3.fcanstop, t3.ftasktrace, "
            + "t3n.fjobprincipal, t3n.ffailnotify, t3n.fsuccessnotify, t3n.faborted, t3n.fmsgcontent, "
            + "t3n.fnotifytype, t3n.fcaption, t3n.fovertime, t3n.fjobmsgreceiver, "
            + "t4.fappid AS fdefappid, t4.fclassname, t4.fplugintype, t4.fksscriptid "
            + "FROM t_sch_job t3 LEFT OUTER JOIN t_sch_job_n t3n ON t3n.fid = t3.fid "
            + "LEFT OUTER JOIN t_sch_taskdefine t4 ON t4.fid = t3.ftaskdefineid WHERE t3.fid = ?";

    /**
     * 22 placeholders, bound in the order of the array jobRow builds; a column added here must be
     * added there at the same position.
     */
    private static final String INSERT_JOB_SQL = "INSERT INTO T_SCH_JOB (FID, FNUMBER, FNAME, FLNAME, FAPPID, FJOBTYPE, "
            + "FTASKCLASSNAME, FRUNBYUSERID, FRUNBYORGID, FRUNBYLANG, FPARAMS, FCONCURRENT, FSTATUS, FSTRATEGY, "
            + "FRUNMODE, FRETRYTIME, FRETRYCODE, FTIMEOUT, FCANSTOP, FTASKTRACE, FCREATETIME, FMODIFYTIME) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * 10 placeholders, bound in the order of the array noticeRow builds.
     */
    private static final String INSERT_JOB_N_SQL = "INSERT INTO T_SCH_JOB_N (FID, FJOBPRINCIPAL, FFAILNOTIFY, "
            + "FSUCCESSNOTIFY, FABORTED, FMSGCONTENT, FNOTIFYTYPE, FCAPTION, FOVERTIME, FJOBMSGRECEIVER) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE_JOB_N_SQL = "DELETE FROM T_SCH_JOB_N WHERE FID = ?";
    private static final String DELETE_JOB_SQL = "DELETE FROM T_SCH_JOB WHERE FID = ?";
    /**
     * Shared by enableJob and disableJob; the modify time is stamped with the status.
     */
    private static final String STATUS_SQL = "UPDATE T_SCH_JOB SET FSTATUS = ?, FMODIFYTIME = ? WHERE FID = ?";

    @Override
    public boolean isExist(String jobId) {
        // A null id is answered without a query.
        if (jobId == null) {
            return false;
        }
        // ResultSet::next is true as soon as one row matches and false when none does.
        return DB.query(ROUTE, EXIST_SQL, new Object[] {idParam(jobId)}, ResultSet::next);
    }

    @Override
    public Set<String> isExist(String[] jobIds) {
        Set<String> existed = new HashSet<>();
        if (jobIds == null || jobIds.length == 0) {
            return existed;
        }
        // The HashSet drops repeated ids, so each id is queried once; the order is lost, which
        // does not matter for a set result. After de-duplication at most one null is left, and
        // remove(null) takes it out.
        List<String> ids = new ArrayList<>(new HashSet<>(Arrays.asList(jobIds)));
        ids.remove(null);
        // Each pass queries at most IN_BATCH ids, for example 1200 distinct ids give three queries
        // with 500, 500 and 200 placeholders.
        for (int from = 0; from < ids.size(); from += IN_BATCH) {
            List<String> part = ids.subList(from, Math.min(from + IN_BATCH, ids.size()));
            StringBuilder sql = new StringBuilder("SELECT FID FROM T_SCH_JOB WHERE FID IN (");
            Object[] params = new Object[part.size()];
            for (int i = 0; i < part.size(); i++) {
                // One placeholder per id, giving "?, ?, ?" for three ids.
                sql.append(i == 0 ? "?" : ", ?");
                params[i] = idParam(part.get(i));
            }
            sql.append(")");
            // Ids found in each batch are added to the result; ids with no row are simply absent.
            existed.addAll(DB.query(ROUTE, sql.toString(), params, rs -> {
                List<String> found = new ArrayList<>(part.size());
                while (rs.next()) {
                    found.add(rs.getString("FID"));
                }
                return found;
            }));
        }
        return existed;
    }

    /**
     * Stores a new job, enabled. A job without an id is given one first.
     */
    @Override
    public void save(JobInfo job) {
        // Goes through the batch path, so a single job is stored exactly like a batch of one.
        save(new JobInfo[] {job});
    }

    /**
     * Stores new jobs, enabled, in one batch; a job without an id is given one first.
     */
    @Override
    public void save(JobInfo[] jobs) {
        // Null or empty input writes nothing.
        if (jobs == null || jobs.length == 0) {
            return;
        }
        // One timestamp is shared as create and modify time by every job of this call.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object[]> jobRows = new ArrayList<>(jobs.length);
        List<Object[]> noticeRows = new ArrayList<>(jobs.length);
        for (JobInfo job : jobs) {
            // The new id is set on the caller's JobInfo before both rows are built, so the job row
            // and the notification row carry the same id and the caller can read it afterwards.
            if (job.getId() == null) {
                job.setId(String.valueOf(DB.genLongId("T_SCH_JOB")));
            }
            jobRows.add(jobRow(job, now));
            noticeRows.add(noticeRow(job));
        }
        // Job rows are inserted before their notification rows.
        DB.executeBatch(ROUTE, INSERT_JOB_SQL, jobRows);
        DB.executeBatch(ROUTE, INSERT_JOB_N_SQL, noticeRows);
        logger.debug("Schedule***DbJobDAO saved {} jobs", jobs.length);
    }

    /**
     * The stored job; a job that is not stored comes back as an empty JobInfo whose id is null.
     */
    @Override
    public JobInfo get(String jobId) {
        // A null id gives the same empty JobInfo as an id with no row.
        if (jobId == null) {
            return new JobInfo();
        }
        // Only the first row is mapped.
        return DB.query(ROUTE, GET_SQL, new Object[] {idParam(jobId)}, rs -> rs.next() ? toJobInfo(rs) : new JobInfo());
    }

    /**
     * Removes the job and its notification settings; false when no such job was stored.
     */
    @Override
    public boolean delete(String jobId) {
        if (jobId == null) {
            return false;
        }
        Object[] params = new Object[] {idParam(jobId)};
        // The notification row goes first; the return value counts only the job row, so a job
        // stored without a notification row still reports true.
        DB.execute(ROUTE, DELETE_JOB_N_SQL, params);
        return DB.execute(ROUTE, DELETE_JOB_SQL, params) > 0;
    }

    @Override
    public void enableJob(String jobId) {
        // "1" is the same enabled value jobRow writes for new jobs.
        setStatus(jobId, "1");
    }

    @Override
    public void disableJob(String jobId) {
        setStatus(jobId, "0");
    }

    private void setStatus(String jobId, String status) {
        Object[] params = new Object[] {
                new SqlParameter(":FSTATUS", Types.CHAR, status),
                new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
                idParam(jobId)};
        // When no job has this id the count is 0; that is only logged, the caller is not told.
        int count = DB.execute(ROUTE, STATUS_SQL, params);
        logger.info("Schedule***DbJobDAO job {} status set to {}: {}", jobId, status, count > 0);
    }

    private static Object[] jobRow(JobInfo job, Timestamp now) {
        // Parameters go into the CLOB as a JSON string; a null map stays null.
        Map<String, Object> params = job.getParams();
        // Order must match INSERT_JOB_SQL. A missing job type is stored as BIZ, and every new job
        // is stored with status "1".
        return new Object[] {
                new SqlParameter(":FID", Types.VARCHAR, job.getId()),
                new SqlParameter(":FNUMBER", Types.VARCHAR, job.getNumber()),
                new SqlParameter(":FNAME", Types.VARCHAR, job.getName()),
                new SqlParameter(":FLNAME", Types.VARCHAR, job.getlName()),
                new SqlParameter(":FAPPID", Types.VARCHAR, job.getAppId()),
                new SqlParameter(":FJOBTYPE", Types.VARCHAR, job.getJobType() == null ? JobType.BIZ.name() : job.getJobType().name()),
                new SqlParameter(":FTASKCLASSNAME", Types.VARCHAR, job.getTaskClassname()),
                new SqlParameter(":FRUNBYUSERID", Types.BIGINT, job.getRunByUserId()),
                new SqlParameter(":FRUNBYORGID", Types.BIGINT, job.getRunByOrgId()),
                new SqlParameter(":FRUNBYLANG", Types.VARCHAR, job.getRunByLang() == null ? null : job.getRunByLang().toString()),
                new SqlParameter(":FPARAMS", Types.CLOB, params == null ? null : SerializationUtils.toJsonString(params)),
                new SqlParameter(":FCONCURRENT", Types.CHAR, flag(job.isRunConcurrently())),
                new SqlParameter(":FSTATUS", Types.CHAR, "1"),
                new SqlParameter(":FSTRATEGY", Types.VARCHAR, job.getStrategy()),
                new SqlParameter(":FRUNMODE", Types.VARCHAR, runMode(job.getRouteMode())),
                new SqlParameter(":FRETRYTIME", Types.INTEGER, job.getRetryTime()),
                new SqlParameter(":FRETRYCODE", Types.VARCHAR, job.getRetryCode()),
                new SqlParameter(":FTIMEOUT", Types.INTEGER, job.getTimeout()),
                new SqlParameter(":FCANSTOP", Types.CHAR, flag(job.getCanStop())),
                new SqlParameter(":FTASKTRACE", Types.CHAR, flag(job.isTaskTrace())),
                new SqlParameter(":FCREATETIME", Types.TIMESTAMP, now),
                new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now)};
    }

    /**
     * Order must match INSERT_JOB_N_SQL; the id is the one jobRow used for the same job.
     */
    private static Object[] noticeRow(JobInfo job) {
        return new Object[] {
                new SqlParameter(":FID", Types.VARCHAR, job.getId()),
                new SqlParameter(":FJOBPRINCIPAL", Types.BIGINT, job.getJobPrincipal()),
                new SqlParameter(":FFAILNOTIFY", Types.CHAR, flag(job.isFailNotify())),
                new SqlParameter(":FSUCCESSNOTIFY", Types.CHAR, flag(job.isSuccessNotify())),
                new SqlParameter(":FABORTED", Types.CHAR, flag(job.isAborted())),
                new SqlParameter(":FMSGCONTENT", Types.VARCHAR, job.getMsgContent()),
                new SqlParameter(":FNOTIFYTYPE", Types.VARCHAR, job.getNotifyType()),
                new SqlParameter(":FCAPTION", Types.VARCHAR, job.getCaption()),
                new SqlParameter(":FOVERTIME", Types.CHAR, flag(job.isOverTime())),
                new SqlParameter(":FJOBMSGRECEIVER", Types.BIGINT, job.getJobMsgReceiver())};
    }

    @SuppressWarnings("unchecked")
    private static JobInfo toJobInfo(ResultSet rs) throws SQLException {
        JobInfo job = new JobInfo();
        job.setId(rs.getString("fid"));
        job.setNumber(rs.getString("fnumber"));
        job.setName(rs.getString("fname"));
        job.setlName(rs.getString("flname"));
        String defineAppId = rs.getString("fdefappid");
        // The task definition's app id wins when it is not blank; otherwise the job's own app id
        // is used.
        job.setAppId(StringUtils.isNotBlank(defineAppId) ? defineAppId : rs.getString("fappid"));
        String defineClass = rs.getString("fclassname");
        // Same rule for the class name: the definition's class when not blank, else the job's own.
        job.setTaskClassname(StringUtils.isNotBlank(defineClass) ? defineClass : rs.getString("ftaskclassname"));
        job.setJobType(jobType(rs.getString("fjobtype")));
        job.setRouteMode(routeMode(rs.getString("frunmode")));
        // JDBC getLong and getInt give 0 for SQL NULL, so missing ids and counts read back as 0.
        job.setRunByUserId(rs.getLong("frunbyuserid"));
        job.setRunByOrgId(rs.getLong("frunbyorgid"));
        String lang = rs.getString("frunbylang");
        if (StringUtils.isNotBlank(lang)) {
            job.setRunByLang(Lang.from(lang));
        }
        String params = rs.getString("fparams");
        // Parameters that fail to parse are logged and left unset, so a bad value does not stop
        // the job from being read.
        if (StringUtils.isNotBlank(params)) {
            try {
                job.setParams(SerializationUtils.fromJsonString(params, Map.class));
            } catch (Exception e) {
                logger.info("Schedule***Job parameter error,jobId:{},errorMsg:{}", job.getId(), e.getMessage());
            }
        }
        // fconcurrent is compared with "1"; the other flags rely on the driver's getBoolean
        // reading the '1'/'0' chars that flag writes.
        job.setRunConcurrently("1".equals(rs.getString("fconcurrent")));
        job.setStrategy(rs.getString("fstrategy"));
        job.setRetryTime(rs.getInt("fretrytime"));
        job.setRetryCode(rs.getString("fretrycode"));
        job.setTimeout(rs.getInt("ftimeout"));
        job.setCanStop(rs.getBoolean("fcanstop"));
        job.setTaskTrace(rs.getBoolean("ftasktrace"));
        job.setJobPrincipal(rs.getLong("fjobprincipal"));
        job.setFailNotify(rs.getBoolean("ffailnotify"));
        job.setSuccessNotify(rs.getBoolean("fsuccessnotify"));
        job.setAborted(rs.getBoolean("faborted"));
        job.setMsgContent(rs.getString("fmsgcontent"));
        job.setNotifyType(rs.getString("fnotifytype"));
        job.setCaption(rs.getString("fcaption"));
        job.setOverTime(rs.getBoolean("fovertime"));
        job.setJobMsgReceiver(rs.getLong("fjobmsgreceiver"));
        PluginType pluginType = PluginType.getPluginType(rs.getString("fplugintype"));
        // A missing or unknown plugin type leaves the JobInfo's own plugin type as it is.
        if (pluginType != null) {
            job.setPluginType(pluginType);
        }
        job.setKsScriptId(rs.getString("fksscriptid"));
        return job;
    }

    /** The stored job type (name, case ignored); BIZ when none or unknown. */
    private static JobType jobType(String value) {
        // The value is trimmed and matched case-insensitively, so " biz " gives BIZ; null or an
        // unmatched name also gives BIZ.
        if (value != null) {
            for (JobType type : JobType.values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return JobType.BIZ;
    }

    /** Run mode codes as the plan monitors read them: 0 random, 1 sharding broadcast, 2 sharding task. */
    private static String runMode(RouteMode routeMode) {
        // For example SHARDINGTASK gives "2"; RAMDOM and null both give "0".
        if (routeMode == RouteMode.SHARDINGBROADCAST) {
            return "1";
        }
        if (routeMode == RouteMode.SHARDINGTASK) {
            return "2";
        }
        return "0";
    }

    /**
     * Inverse of runMode; any other code, null included, gives RAMDOM, so each mode runMode writes
     * reads back unchanged.
     */
    private static RouteMode routeMode(String code) {
        if ("1".equals(code)) {
            return RouteMode.SHARDINGBROADCAST;
        }
        if ("2".equals(code)) {
            return RouteMode.SHARDINGTASK;
        }
        return RouteMode.RAMDOM;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Every id parameter uses the name ":FID".
     */
    private static SqlParameter idParam(String jobId) {
        return new SqlParameter(":FID", Types.VARCHAR, jobId);
    }
}
