/*
 * Drives schedule generation on a server node: a loop scans each account elected to this cluster
 * and loads the enabled schedule and job rows whose time window covers the coming interval. Two
 * ZooKeeper child caches react to schedule-change and job-change message nodes. Each message is a
 * JSON map that is marked "readed", dispatched by its flag on a one-shot thread once a request
 * context for its tenant, account and user is built, and then deleted. run enters the loop through
 * execute, and stop closes both caches and sets the volatile stop flag that execute, scanPlan and
 * run share. startToListenScheduleChange has to run before stop, because stop closes the caches it
 * creates.
 */
package kd.bos.schedule.server.schedulecreator;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.queueManager.IScheduleMqRoute;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * 监听计划与作业的变更，并定期扫描各帐套的调度计划。
 */
public class ScheduleMonitor implements Runnable, ScheduleManager {

    private static final Log logger = LogFactory.getLog(ScheduleMonitor.class);
    /**
     * Schedule, job and task-definition tables are all read through the basedata route.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;

    /**
     * Marker written into a change node once it has been taken, so a later pass over the same
     * children skips it (schedule messages) or deletes it (job messages).
     */
    private static final String READED = "readed";

    /**
     * Result-column labels read by toInfo; each has to match an alias selected in
     * genScheduleInfos.
     */
    private static final String FCLASSNAME = "fclassname";
    private static final String FOVERTIME = "fovertime";
    private static final String FJOBMSGRECEIVER = "fjobmsgreceiver";
    private static final String FJOBPRINCIPAL = "fjobprincipal";

    private ScheduleVisitor scheduleVisitor;

    /**
     * Null until startToListenScheduleChange creates it; both change handlers read, mark and
     * delete message nodes through it.
     */
    protected ActiveKeyValueStore zkStore = null;

    /**
     * 计划变更监听器
     */
    private PathChildrenCache scheduleChangeListener;

    /**
     * 作业变更监听器
     */
    private PathChildrenCache jobChangeListener;

    /**
     * Starts as an instance that has only the interface's own methods. setAppId asks it whether an
     * app's cloud counts as the shared "bos" cloud.
     */
    private static IScheduleMqRoute mqroute = new IScheduleMqRoute() {
    };

    /**
     * Maps app number to cloud id, loaded from t_meta_appruntime; null means "not loaded yet".
     */
    private Map<String, String> cloudMapping;

    /**
     * The visitor supplies the paused status and the accounts elected to this cluster, and both
     * are checked on every cycle.
     */
    public ScheduleMonitor(ScheduleVisitor scheduleVisitor) {
        this.scheduleVisitor = scheduleVisitor;
    }

    public static IScheduleMqRoute getMqroute() {
        return mqroute;
    }

    /**
     * The field is static, so a registered route applies to every monitor in the process; if null
     * is registered, setAppId puts back a default instance.
     */
    public static void registerMqroute(IScheduleMqRoute mqroute) {
        ScheduleMonitor.mqroute = mqroute;
    }

    /**
     * Creates the store and two caches with node data caching on (third argument true), attaches
     * the listeners and then starts both caches.
     */
    public void startToListenScheduleChange() {
        this.zkStore = ActiveKeyValueStore.create();
        this.scheduleChangeListener = new PathChildrenCache(this.zkStore.getCuratorFramework(), ZkConfig.getScheduleChangedMessagePath(), true);
        this.jobChangeListener = new PathChildrenCache(this.zkStore.getCuratorFramework(), ZkConfig.getJobChangedMessagePath(), true);
        // On an add or an update, the whole child list of the schedule path is read again and
        // processed, not only the node that raised the event.
        PathChildrenCacheListener listener = (client, event) -> {
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED || event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED) {
                List<String> children = zkStore.getChildren(ZkConfig.getScheduleChangedMessagePath());
                processChanged(children);
            }
        };

        // Only CHILD_ADDED triggers job processing, so rewriting an existing job node causes no
        // dispatch.
        PathChildrenCacheListener jobListener = (client, event) -> {
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {
                List<String> children = zkStore.getChildren(ZkConfig.getJobChangedMessagePath());
                jobProcessChanged(children);
            }
        };
        //添加
        this.scheduleChangeListener.getListenable().addListener(listener);
        this.jobChangeListener.getListenable().addListener(jobListener);

        // A start failure is only logged; the periodic scan keeps working, but change messages are
        // not handled.
        try {
            this.scheduleChangeListener.start();
            this.jobChangeListener.start();
        } catch (Exception e) {
            logger.error("Schedule***计划变更侦听器启动失败", e);
        }
    }

    /**
     * Column labels for the job, job-name and task-definition columns used by toInfo.
     */
    private static final String FPARAMS = "fparams";
    private static final String FTASK_CLASSNAME = "ftaskclassname";
    private static final String FCONCURRENT = "fconcurrent";
    private static final String FFAIL_NOTIFY = "ffailnotify";
    private static final String FSUCCESS_NOTIFY = "fsuccessnotify";
    private static final String FMSGCONTENT = "fmsgcontent";
    private static final String FNOTIFY_TYPE = "fnotifytype";
    private static final String FCAPTION = "fcaption";
    private static final String FJOB_TYPE = "fjobtype";
    private static final String FRUN_BY_USERID = "frunbyuserid";
    private static final String FNUMBER = "fnumber";
    private static final String FRUN_BY_ORGID = "frunbyorgid";
    private static final String FRUN_BY_LANG = "frunbylang";
    private static final String FSTRATEGY = "fstrategy";
    private static final String FAPPID = "fappid";
    private static final String FRUNMODE = "frunmode";
    public static final String FTASKCLASS = "ftaskclass";
    public static final String FABORTED = "faborted";

    /**
     * Volatile, so a stop() call from another thread is seen by the checks in execute and scanPlan
     * without locking.
     */
    private volatile boolean isStop = false;


    /**
     * 运行
     */
    @Override
    public void run() {
        // isStop is reset before execute so a stopped monitor can run again, and the finally block
        // sets it back to true whether the loop ends normally, by error or by interrupt.
        try {
            logger.info("Schedule***ScheduleMonitor begin to run. ");
            this.isStop = false;
            this.execute();
        } catch (Throwable t) {
            logger.error("Schedule***ScheduleMonitor error", t);
            return;
        } finally {
            logger.info("Schedule***ScheduleMonitor stop to run.");
            this.isStop = true;
        }
    }


    /**
     * Each child node is read and skipped if already marked; it is marked before parsing so that a
     * later listener pass over the same list does not dispatch it a second time.
     */
    private void processChanged(List<String> changeMsgList) {
        for (String changeNode : changeMsgList) {
            String changePath = ZkConfig.getScheduleChangedMessagePath() + "/" + changeNode;
            String message = this.zkStore.read(changePath, null);
            if (READED.equals(message)) {
                continue;
            }
            this.zkStore.write(changePath, READED);
            @SuppressWarnings("unchecked")
            Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
            logger.info("Schedule***processChanged : " + message);
            String flag = changeMsgMap.get("flag");

            String tenantId = changeMsgMap.get("tenantId");
            String accountId = changeMsgMap.get("accountId");
            String userId = changeMsgMap.get("userId");
            String jobIds = changeMsgMap.get("jobIds");
            // jobIds is a comma-separated list, for example "j1,j2" gives [j1, j2]; a blank value
            // gives an empty list, which selects the whole-schedule branch for Delete and Disable.
            List<String> jobIdList = StringUtils.isNotBlank(jobIds) ? Arrays.asList(jobIds.split(",")) : new ArrayList<>(1);
            //异步处理。
            ThreadPools.executeOnce("BOSSchedule-ScheduleChangeExecute", () -> {
                //租户账户信息构建
                RequestContextUtils.createRequestContext(tenantId, accountId, userId);

                // Read inside the task from the captured map, after the context for this tenant
                // and account has been set on the worker thread.
                String scheduleId = changeMsgMap.get("scheduleId");

                // 新增调度计划
                if ("Add".equals(flag)) {
                    // An add is handled as an update, which first removes existing generated state
                    // and then regenerates from the database.
                    afterAddSchedule(scheduleId);
                } else if ("Update".equals(flag)) {
                    // 修改调度计划
                    afterUpdateSchedule(scheduleId, jobIdList);
                } else if ("Delete".equals(flag)) {
                    // 删除调度计划
                    if (jobIdList.isEmpty()) {
                        afterDeleteSchedule(scheduleId);
                    } else {
                        afterDeleteSchedule(scheduleId, jobIdList);
                    }
                } else if ("Disable".equals(flag)) {
                    // 禁用调度计划
                    if (jobIdList.isEmpty()) {
                        disableSchedule(scheduleId);
                    } else {
                        // With a job list, the disabled status is written first and then only the
                        // listed jobs are handled, instead of looking up every job of the
                        // schedule.
                        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
                        scheduleDao.disableSchedule(scheduleId);
                        afterDeleteSchedule(scheduleId, jobIdList);
                    }
                } else if ("Enable".equals(flag)) {
                    // 开启调度计划
                    enableSchedule(scheduleId);
                }
            });
            // The node is deleted once the task is queued, not after it finishes; the task works
            // from the values already captured.
            try {
                this.zkStore.delete(changePath);
            } catch (Exception e) {
                logger.error("Schedule***schedulecreate:", e);
            }
        }
        // Each listed node is deleted a second time, so a node whose first delete threw gets
        // another attempt.
        for (String changeNode : changeMsgList) {
            this.zkStore.delete(ZkConfig.getScheduleChangedMessagePath() + "/" + changeNode);
        }
    }

    /**
     * Unlike the schedule handler, a node found already marked "readed" is deleted here instead of
     * being left in place.
     */
    private void jobProcessChanged(List<String> changeMsgList) {
        for (String changeNode : changeMsgList) {
            String changePath = ZkConfig.getJobChangedMessagePath() + "/" + changeNode;
            String message = this.zkStore.read(changePath, null);
            if (READED.equals(message)) {
                try {
                    this.zkStore.delete(changePath);
                } catch (Exception e) {
                    logger.error("Schedule***zkStore delete error!", e);
                }
                continue;
            }
            this.zkStore.write(changePath, READED);
            @SuppressWarnings("unchecked")
            Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
            logger.info("Schedule***jobProcessChanged : " + message);
            String flag = changeMsgMap.get("flag");

            String tenantId = changeMsgMap.get("tenantId");
            String accountId = changeMsgMap.get("accountId");
            String userId = changeMsgMap.get("userId");
            String scheduleIds = changeMsgMap.get("scheduleIds");

            // scheduleIds is a JSON array string such as ["s1","s2"], unlike the comma list used
            // in schedule messages; a blank value gives an empty list.
            List<String> scheduleIdList = StringUtils.isNotBlank(scheduleIds) ? SerializationUtils.fromJsonStringToList(scheduleIds, String.class) : new ArrayList<>(1);
            ThreadPools.executeOnce("BOSSchedule-SchedulejobChangeExecute", () -> {
                //租户账户信息构建
                RequestContextUtils.createRequestContext(tenantId, accountId, userId);

                String jobId = changeMsgMap.get("jobId");
                // 禁用作业
                if ("Disable".equals(flag)) {
                    // Without schedule ids, the schedules are found through the job; with ids, the
                    // job is disabled in the database and only those schedules are handled.
                    if (scheduleIdList.isEmpty()) {
                        disableJob(jobId);
                    } else {
                        afterDisableJobWithScheduleIds(jobId, scheduleIdList);
                    }
                } else if ("Enable".equals(flag)) {
                    // 启用作业
                    enableJob(jobId);
                } else if ("Update".equals(flag)) {
                    // 修改作业
                    afterUpdateJob(jobId);
                } else if ("Delete".equals(flag)) {
                    // 删除作业
                    if (scheduleIdList.isEmpty()) {
                        afterDeleteJob(jobId);
                    } else {
                        afterDeleteJobWithScheduleIds(jobId, scheduleIdList);
                    }
                }

            });
            // As in the schedule handler, the node is removed right after dispatch; a delete
            // failure is logged and the loop goes on.
            try {
                this.zkStore.delete(changePath);
            } catch (Exception e) {
                logger.error("Schedule***zkStore.delete error", e);
            }
        }
    }


    /**
     * 执行启动
     */
    public void execute() {
        logger.info("Schedule***ScheduleMonitor is running.");
        // Runs until isStop is set; an exception in one cycle is logged and the next cycle still
        // runs.
        while (!isStop) {
            long beginat = System.currentTimeMillis();
            try {
                oneCycle();
            } catch (Exception e) {
                logger.error("Schedule***onCycle error", e);
            }
            // The interval is configured in minutes and read again on each cycle, so a change
            // takes effect on the next pass; for example 5 gives 300000 ms.
            int INTERVAL_GENERATE_SCHEDULE_MS = ZkConfig.getInterval4ScheduleGenerate() * 60 * 1000;
            long cost = System.currentTimeMillis() - beginat;
            logger.info("Schedule***ScheduleMonitor oneCycle cost " + cost);
            // Sleeps only for what is left of the interval: with 300000 ms and a cycle cost of
            // 40000 ms it sleeps 260000 ms, and when the cost reaches or exceeds the interval the
            // next cycle starts at once.
            long sleeptime = INTERVAL_GENERATE_SCHEDULE_MS - cost;
            if (sleeptime > 0) {
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    logger.error("Schedule***Thread.sleep error!", e);
                    // The interrupt flag is restored and the loop is left; run's finally block
                    // then marks the monitor stopped.
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                logger.error("Schedule***ScheduleMonitor oneCycle exceed INTERVAL_GENERATE_SCHEDULE_MS. there is a risk. cost:{}", cost);
            }
        }
    }

    public void oneCycle() {
        // While the visitor is paused the whole cycle is skipped, and the loop simply waits for
        // the next interval.
        if (this.scheduleVisitor.getStatus() == SchVisitorStatus.Paused) {
            return;
        }
        ConcurrentMap<String, Account> accounts = this.scheduleVisitor.getElectedAccountsOfCluster();
        Set<Map.Entry<String, Account>> rows = accounts.entrySet();
        for (Map.Entry<String, Account> row : rows) {
            scanPlan(row.getValue());
        }
    }

    /**
     * Scans one account: builds its request context, loads every enabled schedule row in the
     * window and passes each one to genSchedule.
     */
    public void scanPlan(Account account) {
        String tenantId = account.getTenantId();
        String accountId = account.getAccountId();
        if (this.isStop) {
            return;
        }
        // No user is given; genScheduleInfos reads the tenant and account from this context.
        RequestContextUtils.createRequestContext(tenantId, accountId, null);
        logger.info("Schedule***后台事务开始扫描帐套:" + account.getAccountName() + " 生成调度计划");
        // Each account runs in a new transaction. An error on one schedule is logged with its ids
        // and rethrown, which ends this account's scan; the outer catch keeps the error from
        // stopping the loop over the other accounts.
        try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
            List<ScheduleInfo> enableScheduleInfos = genScheduleInfos(null);
            for (ScheduleInfo info : enableScheduleInfos) {
                // Checked before each schedule so that stop() can end a long scan partway through.
                if (this.isStop) {
                    return;
                }
                try {
                    genSchedule(info, false);
                } catch (Throwable throwable) {
                    logger.error("Schedule***生成调度计划出现异常，accountId = " + info.getAccountId() + "，scheduleId = " + info.getId(), throwable);
                    throw throwable;
                }
            }
        } catch (Throwable t) {
            logger.error("Schedule***后台事务在扫描帐套：" + accountId + " 发生异常", t);
        }
    }


    /**
     * A null scheduleId loads every enabled schedule in the window, while a non-blank one limits
     * the query to that schedule; synchronized on the monitor, so the scan thread and
     * change-handler threads run it one at a time.
     */
    private synchronized List<ScheduleInfo> genScheduleInfos(String scheduleId) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        this.initCloudMapping();
        Calendar crEndtime = Calendar.getInstance();
        crEndtime.add(Calendar.MINUTE, ZkConfig.getDelay4ScheduleGenerate());
        Calendar crStarttime = Calendar.getInstance();
        crStarttime.add(Calendar.MINUTE, ZkConfig.getInterval4ScheduleGenerate() + 1);

        //查询计划信息。筛选启用的计划
        StringBuilder sqlSb = new StringBuilder();
        // The inner select takes the job number from the schedule entry when it is set (null, ''
        // or ' ' fall back to the schedule's own fjobid), so a schedule with several entries
        // yields one row per entry; both schedule and job need status '1'.
        sqlSb.append("select  j1.fjobid as ftaskjobid, j1.fid,j1.fstarttime,j1.fendtime,j1.fplan,j1.frepeatmode,j1.fcyclenum,j1.fjobid,j1.fsfailnotify,j1.fssuccessnotify,j1.fsnotifytype,j1.fsmsgcontent,j1.fmsgreceiver,j1.fschprincipal,j1.fstimeout,")
                .append("t3.fjobtype,t3.ftaskclassname,t3.frunbyuserid,t3.fparams,t3.fnumber,t3.frunbyorgid,t3.frunbylang,t3.fconcurrent,t3.fstatus,t3.fstrategy,t3.frunmode,t3.fretrytime,t3.ftimeout,t3.fcanstop,t3.ftasktrace,")
                .append("t3n.fjobprincipal,t3n.ffailnotify,t3n.fsuccessnotify,t3n.faborted,t3n.fmsgcontent,t3n.fnotifytype,t3n.fcaption,t3n.fovertime,t3n.fjobmsgreceiver,")
                .append("t4.fappid,t4.fclassname,t4.fclassname as ftaskclass").append(" from ")
                .append("(select case when t2.fjobnumber is null  then  t1.fjobid when t2.fjobnumber = '' then t1.fjobid when t2.fjobnumber = ' ' then t1.fjobid else t2.fjobnumber end as fjobid,t1.fid,t1.fstarttime,t1.fendtime,t1.fplan,t1.frepeatmode,t1.fcyclenum,t1.fhost,t1.fstatus,t1n.fsfailnotify,t1n.fssuccessnotify,t1n.fsnotifytype,t1n.fmsgreceiver,t1n.fsmsgcontent,t1n.fschprincipal,t1n.fstimeout from t_sch_schedule as t1 left outer join t_sch_schedule_n as t1n on t1.fid = t1n.fid left join t_sch_schedule_entry t2 on t1.fid = t2.fid) as j1 ")
                .append("left join t_sch_job t3 on j1.fjobid = t3.fid ")
                .append("left outer join t_sch_job_n as t3n on t3.fid = t3n.fid ")
                .append("left outer join t_sch_taskdefine as t4 on t4.fid = t3.ftaskdefineid ")
                .append("where j1.fstarttime <= ? and j1.fendtime >= ? ")
                .append("and j1.fstatus = '1' and t3.fstatus = '1' ");

        // Parameters are positional and have to follow the placeholder order: start, end, then
        // host in Dev mode, then fid; for example Dev with an id gives [start, end, host, id], and
        // non-Dev with an id gives [start, end, id].
        SqlParameter[] params = null;
        boolean isGenById = StringUtils.isNotBlank(scheduleId);
        // In Dev mode only schedules whose fhost equals this machine's IP address are loaded.
        if (ZkConfig.getRunMode() == AbstractService.RunMode.Dev) {
            sqlSb.append(" and j1.fhost = ? ");
            if (isGenById) {
                sqlSb.append(" and j1.fid = ? ");
                params = new SqlParameter[4];
                params[3] = new SqlParameter(":fid", Types.VARCHAR, scheduleId);
            } else {
                params = new SqlParameter[3];
            }
            String ipAddress = AbstractService.getHostIpAddress();
            params[2] = new SqlParameter(":fhost", Types.VARCHAR, ipAddress);
        } else if (isGenById) {
            sqlSb.append(" and j1.fid = ? ");
            params = new SqlParameter[3];
            params[2] = new SqlParameter(":fid", Types.VARCHAR, scheduleId);
        } else {
            params = new SqlParameter[2];
        }

        // Window check: with an interval of 5 and a delay of 10 at 12:00, a row qualifies if it
        // starts at or before 12:06 and ends at or after 12:10.
        params[0] = new SqlParameter(":fstarttime", Types.TIMESTAMP, new Timestamp(crStarttime.getTimeInMillis()));
        params[1] = new SqlParameter(":fendtime", Types.TIMESTAMP, new Timestamp(crEndtime.getTimeInMillis()));

        //调度主计划列表
        List<ScheduleInfo> listData = new ArrayList<>();
        // A query failure is logged and the empty list is returned, so the caller generates
        // nothing for this pass.
        try (TraceSpan tracer = Tracer.create("scheduleMonitor", "onecycle for :" + tenantId)) {
            listData = DB.query(Sch_Route, sqlSb.toString(), params, rs -> {
                List<ScheduleInfo> listData1 = new ArrayList<>(10);
                ScheduleInfo info;
                while (rs.next()) {
                    info = toInfo(rs, tenantId, accountId);
                    listData1.add(info);
                }
                return listData1;
            });
        } catch (Exception e) {
            logger.error("Schedule***后台事务在扫描帐套：" + accountId + " 发生异常", e);
        }
        // The app-to-cloud map is dropped after each query so the next call reloads it and sees
        // app changes. Loads run one at a time, so none reads the map while another drops it.
        this.cloudMapping = null;
        return listData;
    }


    /**
     * Maps one joined row to a ScheduleInfo whose JobInfo holds the job's settings and, in a
     * ScheduleMsgInfo, the schedule-level notification settings.
     */
    private ScheduleInfo toInfo(ResultSet rs, String tenantId, String accountId) throws SQLException {
        ScheduleInfo info = new ScheduleInfo();
        String fid = rs.getString("fid");
        info.setId(fid);
        Timestamp startTime = rs.getTimestamp("fstarttime");
        info.setStartTime(startTime.getTime());
        info.setEndTime(rs.getTimestamp("fendtime").getTime());
        info.setPlan(rs.getString("fplan"));
        JobInfo jobInfo = new JobInfo();
        // The task definition's class name takes precedence when it is non-blank; otherwise the
        // job's own ftaskclassname is used.
        String newClassName = rs.getString(FCLASSNAME);
        jobInfo.setId(rs.getString("fjobid"));
        if (StringUtils.isNotBlank(newClassName)) {
            jobInfo.setTaskClassname(newClassName);
        } else {
            jobInfo.setTaskClassname(rs.getString(FTASK_CLASSNAME));
        }
        jobInfo.setFailNotify(rs.getBoolean(FFAIL_NOTIFY));
        jobInfo.setSuccessNotify(rs.getBoolean(FSUCCESS_NOTIFY));
        jobInfo.setNotifyType(rs.getString(FNOTIFY_TYPE));
        // As JDBC specifies, getLong and getInt return 0 and getBoolean returns false for SQL
        // NULL, so missing principals, receivers and timeouts come through as 0 or false.
        jobInfo.setJobPrincipal(rs.getLong(FJOBPRINCIPAL));
        jobInfo.setCaption(rs.getString(FCAPTION));
        jobInfo.setJobMsgReceiver(rs.getLong(FJOBMSGRECEIVER));
        jobInfo.setOverTime(rs.getBoolean(FOVERTIME));
        jobInfo.setAborted(rs.getBoolean(FABORTED));
        jobInfo.setMsgContent(rs.getString(FMSGCONTENT));
        // Concurrent running is set only when the column is exactly "1"; any other value or null
        // means false.
        jobInfo.setRunConcurrently("1".equals(rs.getString(FCONCURRENT)));
        String jobTypeStr = rs.getString(FJOB_TYPE);
        setJobType(jobInfo, jobTypeStr);

        String routeMode = rs.getString(FRUNMODE);
        jobInfo.setTimeout(rs.getInt("ftimeout"));
        jobInfo.setRetryTime(rs.getInt("fretrytime"));
        jobInfo.setCanStop(rs.getBoolean("fcanstop"));
        setRouteMode(jobInfo, routeMode);
        jobInfo.setRunByUserId(rs.getLong(FRUN_BY_USERID));
        jobInfo.setRunByOrgId(rs.getLong(FRUN_BY_ORGID));
        // The language is set only when the column is non-empty; otherwise JobInfo keeps its own
        // default.
        String runByLang = rs.getString("FRUNBYLANG");
        if (StringUtils.isNotEmpty(runByLang)) {
            jobInfo.setRunByLang(Lang.from(runByLang));
        }
        jobInfo.setNumber(rs.getString(FNUMBER));
        String fparams = rs.getString(FPARAMS);
        setParams(jobInfo, fparams);
        jobInfo.setStrategy(rs.getString(FSTRATEGY));
        String feappid = rs.getString(FAPPID);
        setAppId(jobInfo, feappid);
        jobInfo.setScheduleId(info.getId());

        // These flags come from the schedule's name table (t1n), separate from the job-level ones
        // read above from t3n.
        ScheduleMsgInfo smi = new ScheduleMsgInfo();
        smi.setFailNotify(rs.getBoolean("fsfailnotify"));
        smi.setSuccessNotify(rs.getBoolean("fssuccessnotify"));
        smi.setNotifyType(rs.getString("fsnotifytype"));
        smi.setMsgreceiver(rs.getLong("fmsgreceiver"));
        smi.setMsgContent(rs.getString("fsmsgcontent"));
        smi.setSchPrincipal(rs.getLong("fschprincipal"));
        smi.setTimeOut(rs.getBoolean("fstimeout"));
        // The query selects faborted only from the job's name table, so the schedule-level value
        // here is the same one the job got.
        smi.setAborted(rs.getBoolean("faborted"));
        jobInfo.setScheduleMsgInfo(smi);

        info.setJobInfo(jobInfo);
        info.setJobId(jobInfo.getId());
        info.setTenantId(tenantId);
        info.setAccountId(accountId);
        return info;
    }

    /**
     * A blank app number, or one whose cloud the route reports as the bos cloud, gives "bos";
     * otherwise the app number itself becomes the app id.
     */
    private void setAppId(JobInfo jobInfo, String appNum) {
        // Puts a default route back if null was registered, so the isBosCloud call below has an
        // instance to use.
        if (mqroute == null) {
            registerMqroute(new IScheduleMqRoute() {
            });
        }
        // An app that is missing from the mapping passes a null cloud id to isBosCloud.
        if (StringUtils.isBlank(appNum) || mqroute.isBosCloud(getCloudIdByAppNum(appNum))) {
            jobInfo.setAppId("bos");
        } else {
            jobInfo.setAppId(appNum);
        }
    }

    /**
     * Blank text leaves params unset. Malformed JSON is logged at info level and also leaves them
     * unset, so one bad row does not fail the whole scan.
     */
    private void setParams(JobInfo jobInfo, String fparams) {
        if (fparams != null && fparams.trim().length() > 0) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> params = SerializationUtils.fromJsonString(fparams, Map.class);
                jobInfo.setParams(params);
            } catch (Exception exp) {
                logger.info("Schedule***job 参数错误" + exp.getMessage());
            }
        }
    }

    /**
     * Matching ignores case, and null counts as BIZ; any other unrecognized value leaves JobInfo's
     * default job type in place.
     */
    private void setJobType(JobInfo jobInfo, String jobTypeStr) {
        if (jobTypeStr == null || jobTypeStr.equalsIgnoreCase("BIZ")) {
            jobInfo.setJobType(JobType.BIZ);
        } else if (jobTypeStr.equalsIgnoreCase("WORKFLOW")) {
            jobInfo.setJobType(JobType.WORKFLOW);
        } else if (jobTypeStr.equalsIgnoreCase("REALTIME")) {
            jobInfo.setJobType(JobType.REALTIME);
        }
    }

    /**
     * "0" or null gives RAMDOM, "1" gives SHARDINGBROADCAST and "2" gives SHARDINGTASK; any other
     * value leaves the route mode unset.
     */
    private void setRouteMode(JobInfo jobInfo, String routeMode) {
        if (routeMode == null || routeMode.equalsIgnoreCase("0")) {
            jobInfo.setRouteMode(RouteMode.RAMDOM);
        } else if (routeMode.equalsIgnoreCase("1")) {
            jobInfo.setRouteMode(RouteMode.SHARDINGBROADCAST);
        } else if (routeMode.equalsIgnoreCase("2")) {
            jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
        }
    }

    /**
     * Loads only when the map is null. TX.notSupported runs the meta query outside the caller's
     * transaction, and a duplicate fappid keeps the last row read.
     */
    private void initCloudMapping() {
        if (this.cloudMapping == null) {
            String sql = "select fappid,fcloudid from t_meta_appruntime";
            try (TXHandle handle = TX.notSupported()) {
                cloudMapping = DB.query(DBRoute.meta, sql, null, rs -> {
                    Map<String, String> map = new HashMap<String, String>(16);
                    while (rs.next()) {
                        String cloudId = rs.getString("fcloudid");
                        String appnum = rs.getString("fappid");
                        map.put(appnum, cloudId);
                    }
                    return map;
                });
            }
        }
    }

    private Map<String, String> getCloudMapping() {
        if (this.cloudMapping == null) {
            this.initCloudMapping();
        }
        return this.cloudMapping;

    }

    /**
     * Makes sure the map is loaded, then looks the app up; an unknown app number gives null.
     */
    private String getCloudIdByAppNum(String appNum) {
        if (this.cloudMapping == null) {
            this.cloudMapping = this.getCloudMapping();
        }
        return this.cloudMapping.get(appNum);
    }

    /**
     * Resolves a run-by org when none is set: first the user's default org from basedata, then the
     * first row of the permission table, and 0 if neither yields one.
     */
    private void fillOrgId(ScheduleInfo info) {
        JobInfo jobInfo = info.getJobInfo();
        //默认组织不为空的话，不需重新关联
        if (jobInfo.getRunByOrgId() != 0L) {
            return;
        }
        long orgId = 0L;
        String sql = "";
        SqlParameter[] params = new SqlParameter[1];
        // Both queries filter on the same run-by user id, so this one parameter array is reused
        // for each.
        params[0] = new SqlParameter(":FUSERID", Types.BIGINT, jobInfo.getRunByUserId());
        try {
            sql = "select FORGID from T_BAS_USERDEFAULTORG where FUSERID = ?";
            orgId = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws Exception {
                    // Returns the first row's FORGID, or 0 when the user has no row.
                    Long orgId = 0L;
                    if (rs.next()) {
                        orgId = rs.getLong("FORGID");
                        return orgId;
                    }
                    return orgId;
                }
            });


        } catch (Exception e) {
            // A query failure is logged and treated as org 0, so resolution falls through to the
            // permission lookup.
            String error = String.format(ResManager.loadKDString("后台事务异常,AppName: %1$s,InstanceId: %2$s,scheduleId: %3$s ,errorInfo: %4$s", "ScheduleMonitor_0", BOS_SCHEDULE_CORE), Instance.getAppName(), Instance.getInstanceId(), info.getId(), e.getMessage());
            logger.error("Schedule***jobprocessor error:" + error);
        }
        if (orgId != 0L) {
            info.getJobInfo().setRunByOrgId(orgId);
            return;
        }

        try {
            sql = "select  FORGID from T_PERM_USERPERM where FUSERID = ?";
            orgId = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws Exception {
                    Long orgId = 0L;
                    if (rs.next()) {
                        orgId = rs.getLong("FORGID");
                        return orgId;
                    }
                    return orgId;
                }
            });
        } catch (Exception e) {
            String error = String.format(ResManager.loadKDString("后台事务异常,AppName: %1$s,InstanceId: %2$s,scheduleId: %3$s ,errorInfo: %4$s", "ScheduleMonitor_0", BOS_SCHEDULE_CORE), Instance.getAppName(), Instance.getInstanceId(), info.getId(), e.getMessage());
            logger.error("Schedule***jobprocessor error:" + error);
        }
        info.getJobInfo().setRunByOrgId(orgId);

    }

    /**
     * Resource project name passed to ResManager for the localized error text.
     */
    private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";

    /**
     * Returns at once while the visitor is paused; isRefresh is false from the periodic scan and
     * true from the change handlers.
     */
    private void genSchedule(ScheduleInfo info, boolean isRefresh) {
        if (this.scheduleVisitor.getStatus() == SchVisitorStatus.Paused) {
            return;
        }
    }

    /**
     * 添加调度计划
     */
    public void afterAddSchedule(String id) {
        // An added schedule goes through the update path: remove, then reload by id and
        // regenerate.
        afterUpdateSchedule(id);
    }

    /**
     * 删除对应的调度计划
     */
    public void afterDeleteSchedule(String scheduleId) {
        // Finds every job id linked to the schedule, then removes the schedule's state for each of
        // them.
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        List<String> jobIds = scheduleDao.getJobIdByScheduleId(scheduleId);
        afterDeleteSchedule(scheduleId, jobIds);
    }

    /**
     * 刷新对应的调度计划
     */
    public void afterUpdateSchedule(String scheduleId) {
        // Removes first, then reloads only this schedule; if it is now disabled or outside the
        // window, the query returns no rows and nothing is regenerated.
        afterDeleteSchedule(scheduleId);
        List<ScheduleInfo> genScheduleInfos = genScheduleInfos(scheduleId);
        for (ScheduleInfo scheduleInfo : genScheduleInfos) {
            genSchedule(scheduleInfo, true);
        }
    }

    /**
     * Synchronized read of the stop flag, true after stop() or once run has returned.
     */
    public synchronized boolean isStoped() {
        return this.isStop;
    }

    /**
     * Both caches are closed before the flag is set, so no new change messages get dispatched; an
     * IOException on close is logged and the flag is still set.
     */
    public synchronized void stop() {
        try {
            this.scheduleChangeListener.close();
            this.jobChangeListener.close();
        } catch (IOException e) {
            logger.error("Schedule***stop error!", e);
        }
        this.isStop = true;
        // The new Exception is passed only so the log records the stack of whoever called stop.
        logger.info("Schedule***ScheduleMonitor.stop() stop to run.", new Exception());
    }

    /**
     * 开启调度
     */
    public void enableSchedule(String scheduleId) {
        // The enabled status is written first because the refresh query only returns schedules
        // with status '1'.
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.enableSchedule(scheduleId);
        afterUpdateSchedule(scheduleId);
    }

    /**
     * 禁用调度
     */
    public void disableSchedule(String scheduleId) {
        // The disabled status is written to the database, then the generated state for every job
        // of the schedule is removed.
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.disableSchedule(scheduleId);
        afterDeleteSchedule(scheduleId);
    }

    @Override
    public void scheduleProcessChanged(String message) {

    }

    /**
     * 启用作业
     */
    public void enableJob(String jobId) {
        // A blank job id is ignored; otherwise the status is written to the database and the job's
        // schedules are refreshed.
        if (StringUtils.isNotBlank(jobId)) {
            enableJob(jobId, true);
        }
    }

    /**
     * 禁用作业
     */
    public void disableJob(String jobId) {
        // A blank job id is ignored; otherwise the job is disabled in the database and its
        // schedules are handled as deleted.
        if (StringUtils.isNotBlank(jobId)) {
            disableJob(jobId, true);
        }
    }

    @Override
    public void jobProcessChanged(String message) {

    }

    /**
     * 删除作业
     */
    public void afterDeleteJob(String jobId) {
        // Builds a ScheduleInfo for each schedule linked to the job, carrying the job id and the
        // current context's tenant and account.
        List<String> ids = getScheduleIdByJob(jobId);
        if (ids != null && !ids.isEmpty()) {
            for (String scheduleId : ids) {
                ScheduleInfo info = new ScheduleInfo();
                info.setId(scheduleId);
                info.setTenantId(RequestContext.get().getTenantId());
                info.setAccountId(RequestContext.get().getAccountId());
                info.setJobId(jobId);
            }
        }
    }

    private void afterDisableJobWithScheduleIds(String jobId, List<String> scheduleIds) {
        // A blank job id returns before anything is written to the database.
        if (StringUtils.isBlank(jobId)) {
            return;
        }
        //写库
        JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
        jobDao.disableJob(jobId);
        afterDeleteJobWithScheduleIds(jobId, scheduleIds);
    }

    private void afterDeleteJobWithScheduleIds(String jobId, List<String> scheduleIds) {
        // Builds one ScheduleInfo per given schedule id, with the job id and the current context's
        // tenant and account.
        if (StringUtils.isBlank(jobId)) {
            return;
        }
        for (String scheduleId : scheduleIds) {
            ScheduleInfo info = new ScheduleInfo();
            info.setId(scheduleId);
            info.setTenantId(RequestContext.get().getTenantId());
            info.setAccountId(RequestContext.get().getAccountId());
            info.setJobId(jobId);
        }
    }

    /**
     * 修改作业
     */
    public void afterUpdateJob(String jobId) {
        // Each schedule that uses the job is refreshed in full through afterUpdateSchedule.
        List<String> ids = getScheduleIdByJob(jobId);
        if (ids != null && !ids.isEmpty()) {
            for (String scheduleId : ids) {
                afterUpdateSchedule(scheduleId);
            }
        }
    }

    /**
     * Schedule entries that name the job take precedence; only when there are none does it fall
     * back to schedules whose own FJOBID matches, the same precedence the scan query uses.
     */
    private List<String> getScheduleIdByJob(String jobId) {
        List<String> scheduleIds = getScheduleIdByEntry(jobId);
        if (scheduleIds.size() > 0) {
            return scheduleIds;
        } else {
            String strSQL = "SELECT FID FROM T_SCH_SCHEDULE WHERE FJOBID= ? ";
            SqlParameter[] params = new SqlParameter[1];
            params[0] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
            return DB.query(Sch_Route, strSQL, params, rs -> {
                List<String> ids = new ArrayList<>(10);
                while (rs.next()) {
                    ids.add(rs.getString("fid"));
                }
                return ids;
            });
        }
    }

    private List<String> getScheduleIdByEntry(String jobId) {
        // The WHERE clause on t2 drops rows that have no entry, so the left join acts as an inner
        // join; a schedule with several matching entries appears once per entry.
        String strSQL = "SELECT t1.FID FROM T_SCH_SCHEDULE t1 LEFT JOIN T_SCH_SCHEDULE_ENTRY t2 ON t1.FID = t2.FID WHERE t2.FJOBNUMBER = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FJOBNUMBER", Types.VARCHAR, jobId);
        return DB.query(Sch_Route, strSQL, params, rs -> {
            List<String> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getString("fid"));
            }
            return ids;
        });
    }

    /**
     * 禁用作业
     */
    private void disableJob(String jobId, boolean writeDb) {
        //写库
        if (writeDb) {
            JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
            jobDao.disableJob(jobId);
        }
        // Runs whether or not the database was written, so callers that already wrote the status
        // can pass false.
        afterDeleteJob(jobId);
    }

    /**
     * Writes the enabled status before refreshing, because the refresh query only returns jobs
     * with status '1'.
     */
    private void enableJob(String jobId, boolean writeDb) {
        //写库
        if (writeDb) {
            JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
            jobDao.enableJob(jobId);
        }
        afterUpdateJob(jobId);
    }

    /**
     * Tries to parse the text as a JSON object, then as a JSON array, and returns true if either
     * parse succeeds.
     */
    private boolean isJSONValid(String msgContent) {
        try {
            JSONObject.parseObject(msgContent);
        } catch (JSONException ex) {
            try {
                JSONObject.parseArray(msgContent);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 修改调度计划相关作业，刷新对应的调度计划
     */
    public void afterUpdateSchedule(String scheduleId, List<String> jobIds) {
        // Only the listed jobs are removed, but every row of the schedule is reloaded and
        // regenerated.
        afterDeleteSchedule(scheduleId, jobIds);
        List<ScheduleInfo> genScheduleInfos = genScheduleInfos(scheduleId);
        for (ScheduleInfo scheduleInfo : genScheduleInfos) {
            genSchedule(scheduleInfo, true);
        }
    }

    /**
     * 删除部分作业对应的调度计划
     */
    private void afterDeleteSchedule(String scheduleId, List<String> jobIds) {
        // Builds one ScheduleInfo per given job id, with the schedule id and the current context's
        // tenant and account.
        for (String jobId : jobIds) {
            ScheduleInfo info = new ScheduleInfo();
            info.setId(scheduleId);
            info.setTenantId(RequestContext.get().getTenantId());
            info.setAccountId(RequestContext.get().getAccountId());
            info.setJobId(jobId);
        }
    }
}
