/*
 * Runs the scheduling master on a cluster node: one shared instance decides whether this node may
 * join master election, then starts an elector through a ZooKeeper- or Redis-backed wrapper. On
 * gaining leadership it locks each tenant account through DBElectionHelper, patches the schedule
 * tables, and starts the executor resource manager and then the trigger for the locked accounts.
 * While leader, keepHeartbeat wakes every self-check interval to reapply the paused property,
 * relock accounts and confirm that the stored master address is this host; stopLeader tears
 * everything down when a check fails. The static leader, election and listener flags and the
 * volatile status are shared by every call, and start must run before election, which getInstance
 * does lazily. Static entry points forward schedule, job, gray and master-change messages to the
 * running instance.
 */
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDBizException;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.ScheduleDeployMode;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.server.leader.LeaderElectionSupport;
import kd.bos.schedule.server.redis.RedisScheduleServiceWrapper;
import kd.bos.schedule.server.schedulecreator.SchVisitorStatus;
import kd.bos.schedule.server.zk.ZkScheduleServiceWrapper;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleAccountUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * Singleton service: the first constructed object becomes the shared instance. start moves the
 * static status from NotInitialed to Running, and innerBeginService moves it to InService once
 * leadership setup succeeds.
 */
@SdkPublic
public class ScheduleService extends AbstractService {
    // 日志
    private static Log log = LogFactory.getLog("kd.bos.schedule.executor.ScheduleService");
    // 多语言资源所属工程
    private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";
    // 集群模式运行时,tryLock成功后,停留进行周期任务的恢复时间
    private static int recoveryDelayTime_ms = Integer.getInteger("Schedule.trigger.recover.delayms", 60000);

    /**
     * Only NotInitialed, Running and InService are assigned in this class; start proceeds only
     * from NotInitialed, so the service starts at most once per process.
     */
    public enum Status {
        NotInitialed,
        Running,
        READY,
        InService
    }

    // 调度master的启动时间
    private long masterStartTime = 0;

    /**
     * Only the first constructor call registers itself as the instance and builds the wrapper;
     * later objects return early and keep a null serviceWrapper. The wrapper is ZooKeeper-backed
     * when ZkConfig reports ZooKeeper support, otherwise Redis-backed.
     */
    public ScheduleService() {
        // 当前已初始化
        if (instance != null) {
            return;
        }
        synchronized (this) {
            if (instance == null) {
                instance = this;
                // 支持zk
                if (ZkConfig.isSupportZk()) {
                    serviceWrapper = new ZkScheduleServiceWrapper(this);
                }
                // 支持redis
                else {
                    serviceWrapper = new RedisScheduleServiceWrapper(this);
                }
                log.info("Schedule***ScheduleService create ! classname : {}", serviceWrapper.getName());
            }
        }
    }

    /**
     * Runs for every account of the current environment, building a request context for each so
     * the DB calls run under that account's context. Each initField call adds one missing column,
     * and a failure on one column is logged without stopping the rest; time is logged per account.
     */
    private void initDB() {
        List<Account> list = ScheduleAccountUtils.getAllAccountsOfCurrentEnv(false);
        for (Account account : list) {
            long startTime = System.currentTimeMillis();
            RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
            // Each statement carries its own IF NOT EXISTS guard on KSQL_USERCOLUMNS on top of the
            // Java-side column check, so running this again on every leadership gain leaves
            // existing columns untouched.
            initField("T_SCH_TASK", "FINSTANCEID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FINSTANCEID') \nALTER TABLE T_SCH_TASK ADD FINSTANCEID VARCHAR(75)");
            initField("T_SCH_TASK", "FTRACEID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FTRACEID') \nALTER TABLE T_SCH_TASK ADD FTRACEID VARCHAR(75)");
            initField("T_SCH_TASK", "FAPPID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FAPPID') \nALTER TABLE T_SCH_TASK ADD FAPPID VARCHAR(50)");
            initField("T_SCH_TASK", "FJOBTYPE", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FJOBTYPE') \nALTER TABLE T_SCH_TASK ADD FJOBTYPE VARCHAR(50)");
            initField("T_SCH_TASK", "FSTATUSDESC", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FSTATUSDESC') \nALTER TABLE T_SCH_TASK ADD FSTATUSDESC VARCHAR(50)");
            initField("T_SCH_TASK", "FMESSAGEID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FMESSAGEID') \nALTER TABLE T_SCH_TASK ADD FMESSAGEID VARCHAR(36) NULL");
            initField("T_SCH_TASK", "FCOSTTIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASK' AND KSQL_COL_NAME ='FCOSTTIME') \nALTER TABLE T_SCH_TASK ADD FCOSTTIME INT DEFAULT 0 NOT NULL");

            initField("T_SCH_TASKDEFENTRY", "FMUST", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFENTRY' AND KSQL_COL_NAME ='FMUST') \n ALTER TABLE T_SCH_TASKDEFENTRY ADD (FMUST CHAR(1) DEFAULT '1' NOT NULL )");
            initField("T_SCH_TASKDEFENTRY", "FPARAMVALUE", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFENTRY' AND KSQL_COL_NAME ='FPARAMVALUE') \n ALTER TABLE T_SCH_TASKDEFENTRY ADD (FPARAMVALUE NVARCHAR(512) )");
            initField("T_SCH_TASKDEFENTRY", "FBASEDATAINFO", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFENTRY' AND KSQL_COL_NAME ='FBASEDATAINFO') \n ALTER TABLE T_SCH_TASKDEFENTRY ADD (FBASEDATAINFO NVARCHAR(200) )");
            initField("T_SCH_TASKDEFENTRY", "FPARAMDESC", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFENTRY' AND KSQL_COL_NAME ='FPARAMDESC') \n ALTER TABLE T_SCH_TASKDEFENTRY ADD (FPARAMDESC NVARCHAR(512) )");

            initField("T_SCH_TASKDEFINE", "FRESCHEDULED", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFINE' AND KSQL_COL_NAME ='FRESCHEDULED') \n ALTER TABLE T_SCH_TASKDEFINE ADD (FRESCHEDULED CHAR(1) DEFAULT '0' NOT NULL )");
            initField("T_SCH_TASKDEFINE", "FCREATORID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFINE' AND KSQL_COL_NAME ='FCREATORID') \n ALTER TABLE T_SCH_TASKDEFINE ADD (FCREATORID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_TASKDEFINE", "FCREATETIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFINE' AND KSQL_COL_NAME ='FCREATETIME') \n ALTER TABLE T_SCH_TASKDEFINE ADD (FCREATETIME DATETIME );");
            initField("T_SCH_TASKDEFINE", "FMODIFIERID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFINE' AND KSQL_COL_NAME ='FMODIFIERID') \n ALTER TABLE T_SCH_TASKDEFINE ADD (FMODIFIERID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_TASKDEFINE", "FMODIFYTIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_TASKDEFINE' AND KSQL_COL_NAME ='FMODIFYTIME') \n ALTER TABLE T_SCH_TASKDEFINE ADD (FMODIFYTIME DATETIME );");

            initField("T_SCH_JOB", "FCREATORID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_JOB' AND KSQL_COL_NAME ='FCREATORID') \n ALTER TABLE T_SCH_JOB ADD (FCREATORID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_JOB", "FCREATETIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_JOB' AND KSQL_COL_NAME ='FCREATETIME') \n ALTER TABLE T_SCH_JOB ADD (FCREATETIME DATETIME );");
            initField("T_SCH_JOB", "FMODIFIERID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_JOB' AND KSQL_COL_NAME ='FMODIFIERID') \n ALTER TABLE T_SCH_JOB ADD (FMODIFIERID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_JOB", "FMODIFYTIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_JOB' AND KSQL_COL_NAME ='FMODIFYTIME') \n ALTER TABLE T_SCH_JOB ADD (FMODIFYTIME DATETIME );");

            initField("T_SCH_SCHEDULE", "FCREATORID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_SCHEDULE' AND KSQL_COL_NAME ='FCREATORID') \n ALTER TABLE T_SCH_SCHEDULE ADD (FCREATORID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_SCHEDULE", "FCREATETIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_SCHEDULE' AND KSQL_COL_NAME ='FCREATETIME') \n ALTER TABLE T_SCH_SCHEDULE ADD (FCREATETIME DATETIME );");
            initField("T_SCH_SCHEDULE", "FMODIFIERID", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_SCHEDULE' AND KSQL_COL_NAME ='FMODIFIERID') \n ALTER TABLE T_SCH_SCHEDULE ADD (FMODIFIERID BIGINT DEFAULT 0 NOT NULL );");
            initField("T_SCH_SCHEDULE", "FMODIFYTIME", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_SCHEDULE' AND KSQL_COL_NAME ='FMODIFYTIME') \n ALTER TABLE T_SCH_SCHEDULE ADD (FMODIFYTIME DATETIME );");

            initField("T_SCH_JOB", "FTASKTRACE", "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_SCH_JOB' AND KSQL_COL_NAME ='FTASKTRACE') \n ALTER TABLE T_SCH_JOB ADD (FTASKTRACE CHAR(1) DEFAULT '0' NOT NULL );");

            long costTime = System.currentTimeMillis() - startTime;
            log.info("Schedule***ScheduleService initDB costTime ： {}", costTime);
        }
    }

    /**
     * Skips the statement when the column is already listed; any exception from the lookup or the
     * DDL is logged and swallowed so initDB moves on to the next column.
     */
    private void initField(String table, String field, String sql) {
        try {
            if (!isExistField(table, field)) {
                DB.execute(DBRoute.base, sql);
            }
        } catch (Exception e) {
            log.error("Schedule***ScheduleService init error", e);
        }
    }


    /**
     * Reads the table's column names on the base route and compares them ignoring case, so a
     * stored name of fcosttime matches FCOSTTIME. A null or empty list, as for a table that cannot
     * be read, counts as missing, which sends initField on to run the guarded statement.
     */
    private static boolean isExistField(String tableName, String fieldName) {
        List<String> fields = DB.getColumnNames(DBRoute.base, tableName);
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        for (String field : fields) {
            if (field.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    // 单例
    private static volatile ScheduleService instance = null;
    // 集群选举服务
    private ScheduleServiceWrapper serviceWrapper = null;

    /**
     * 获取调度服务
     *
     * @return
     */
    public static ScheduleService getInstance() {
        // Returns null rather than throwing when no object has been constructed; the static
        // message methods turn that null into a KDBizException.
        if (instance == null) {
            log.error("Schedule***调度服务未启动，该服务器节点bos.lifecycle.servicelist未注册ScheduleService，或lifecyclemanager启动失败。");
            return null;
        }
        // 当前未初始化过
        if (Status.NotInitialed == curStatus) {
            // Lazy start: the first caller after construction starts the service. The caller's
            // RequestContext is saved and put back in finally, so whatever context startup leaves
            // on this thread does not replace the caller's.
            RequestContext rc = RequestContext.get();
            try {
                // 启动调度服务
                instance.start();
            } finally {
                RequestContext.set(rc);
            }
        }
        return instance;
    }

    // 是否为主节点
    private static AtomicBoolean isLeaderFlag = new AtomicBoolean(false);
    /**
     * Set once an elector has been started; the daemon thread retries election while it is false,
     * and stop clears it.
     */
    private static AtomicBoolean isElectStarted = new AtomicBoolean(false);
    // The tenant and pause listeners are added once; they act on the current trigger.
    private static AtomicBoolean isListenerAdded = new AtomicBoolean(false);

    /**
     * 当前是否为主节点
     *
     * @return
     */
    public boolean isLeader() {
        return isLeaderFlag.get();
    }

    // 当前的状态
    private static volatile Status curStatus = Status.NotInitialed;
    // 执行器资源管理
    ExecutorResourceManager executorResourceMrg = null;
    // 触发器
    Trigger trigger = null;
    // 选举工具
    SchElectorWrapper selector = null;

    public String getName() {
        return "Schedule Service";
    }

    /**
     * Null until the first successful innerBeginService creates a trigger. Afterwards it returns
     * the manager of the latest trigger, even after stopLeader has stopped that trigger, because
     * the field is never cleared.
     */
    public ScheduleManager getScheduleManager() {
        if (trigger == null) {
            return null;
        }
        return trigger.getScheduleManager();
    }

    public Status getCurStatus() {
        return curStatus;
    }

    /**
     * Only the first call proceeds: status switches to Running under the lock, so concurrent or
     * repeated calls return at once. Election starts here only if enableMasterElection allows it;
     * otherwise the daemon thread started afterwards keeps retrying. Any Throwable is logged and
     * rethrown while status stays Running, so a later call will not retry.
     */
    @Override
    public void start() {
        synchronized (this) {
            if (Status.NotInitialed != curStatus) {
                return;
            }
            curStatus = Status.Running;
        }
        isStart = true;
        try {
            super.start();
            // The OperationContext with app id bos is put on this thread before election begins,
            // as takeLeadership also does.
            OperationContext oc = new OperationContext();
            // 设置应用Id
            oc.setAppId("bos");
            OperationContext.set(oc);
            // 是否需要启动选举
            if (enableMasterElection()) {
                // 注册回调 进行选举
                beginLeaderElection();
            }
            // 启动守护线程
            startDaemonThread();
        } catch (Throwable t) {
            // 打印异常
            log.error("Schedule****Error ", t);
            throw t;
        }

    }

    /**
     * Checks in order: deploy mode DISABLE or EXECUTE_NODE, the Schedule.disableToWork property, a
     * node whose only app is qing, MQ consumers being disabled, and any of this node's apps being
     * a gray node when app split and an app group are in effect. The first match returns false. It
     * is called both at start and by the daemon thread, so a node can become eligible later.
     */
    private boolean enableMasterElection() {
        if (ZkConfig.getDeployMode() == ScheduleDeployMode.DISABLE || ZkConfig.getDeployMode() == ScheduleDeployMode.EXECUTE_NODE) {
            log.info("Schedule***该节点不启动scheduleservice服务,节点模式为:" + ZkConfig.getDeployMode());
            return false;
        }

        if (Boolean.getBoolean("Schedule.disableToWork")) {
            log.info("Schedule***ScheduleService初始化完成，该节点不进行调度选举");
            return false;
        }

        // qing节点是否启动Schedule选举
        String[] appIds = Instance.getAppIds();
        Boolean qingNodeStart = Boolean.parseBoolean(System.getProperty("Schedule.executor.qingnode.defaultstart", "false"));
        // Example: app ids [qing] with the default property value false returns false; [qing, bos]
        // passes this check because the length is not 1.
        if (!qingNodeStart && appIds != null && appIds.length == 1 && "qing".equalsIgnoreCase(appIds[0])) {
            log.info("Schedule***轻分析节点不进行调度选举");
            return false;
        }

        // 未开启mq服务
        if (!ConfigForInitConsumer.isConsumerEnable()) {
            log.info("Schedule***未开启mq服务,该节点不进行调度选举");
            return false;
        }
        //灰度节点不启用
        String curGrop = AppGroup.getCurAppGroup();
        if (StringUtils.isNotBlank(curGrop) && Instance.isAppSplit() && appIds != null && appIds.length > 0) {
            for (String appId : appIds) {
                if (AppGroup.isCurrentGrayNode(appId)) {
                    log.info("Schedule***当前为灰度节点，不启用schedule-masterservice");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取主从选举控制器
     *
     * @return
     */
    @Deprecated
    public LeaderElectionSupport getLeaderElectionSupport() {
        return null;
    }

    /**
     * 触发器
     *
     * @return
     */
    public Trigger getTrigger() {
        return trigger;
    }

    /**
     * 获取执行器资源管理
     *
     * @return
     */
    public ExecutorResourceManager getExecutorResourceManager() {
        return executorResourceMrg;
    }

    /**
     * Read from the system property on each call, so the heartbeat picks up a change within one
     * self-check interval.
     */
    private boolean pauseTriggerService() {
        return Boolean.getBoolean("Schedule.trigger.paused");
    }

    /**
     * Synchronized so the heartbeat thread and the resume branch of the pause listener do not
     * relock accounts at the same time. It does nothing before a trigger exists or while the
     * trigger is paused, so the resume path must set Running before calling it. Otherwise it hands
     * the trigger the accounts this node now holds locks for.
     */
    private synchronized void keepAlive() {
        if (trigger == null) {
            return;
        }
        // 当前是暂停的状态
        if (trigger.getStatus() == SchVisitorStatus.Paused) {
            return;
        }
        trigger.reSetElectedAccount(getElectedAccount());
    }

    /**
     * 添加租户账户创建，删除监听
     */
    private void addAccountChangedListener() {
        // Registered once per process through isListenerAdded; the callbacks read the trigger
        // field at event time, so they act on whichever trigger the latest leadership created.
        TenantListenerManager.addTenantListener(new TenantListener() {

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    // 仅zk模式下处理新增租户
                    String typeString = System.getProperty("mc.type");
                    // New accounts are handled only when mc.type is ZK and this node is the
                    // running leader. Each account is locked, then the thread waits
                    // recoveryDelayTime_ms before a second lock check under a fresh context and
                    // only then adds the account to the trigger. The waits add up, so three new
                    // accounts with the default delay take at least three minutes.
                    if ("ZK".equalsIgnoreCase(typeString) && isLeaderFlag.get() && trigger.isRunning()) {
                        ThreadLifeCycleManager.start();
                        for (Account account : tenantListenerInfo.getAccountList()) {
                            log.info("Schedule***增加租户：" + account.getAccountId());
                            if (tryLock(account)) {
                                try {
                                    // An interrupt only cuts the wait short; the account is still
                                    // processed.
                                    Thread.sleep(recoveryDelayTime_ms);
                                } catch (InterruptedException e) {
                                }
                                // 创建上下文
                                RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
                                // DB 选举
                                if (DBElectionHelper.tryLock()) {
                                    trigger.addAccount(account);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Schedule***后台事务新增租户异常：", e);
                }
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                // Removal acts only while this node leads and the trigger runs. For each account
                // the trigger drops it first, and then the DB lock is released under that
                // account's context, so this node no longer holds it.
                if (!isLeaderFlag.get() || !trigger.isRunning()) {
                    return;
                }
                try {
                    ThreadLifeCycleManager.start();
                    for (Account account : tenantListenerInfo.getAccountList()) {
                        log.info("Schedule***移除租户：" + account.getAccountId());
                        // 创建上下文
                        RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
                        // 触发器中移除
                        trigger.deleteAccount(account);
                        // DB 的释放
                        DBElectionHelper.releaseLock();
                    }
                } catch (Exception e) {
                    log.error("Schedule***后台事务移除租户异常：", e);
                }
            }

        });
    }

    /**
     * Closes any previous elector first and logs close errors, so a retry from the daemon thread
     * does not leave two electors running. It then builds a new elector from the wrapper and
     * starts it before marking election as started.
     */
    private void beginLeaderElection() {
        if (selector != null) {
            try {
                selector.close();
            } catch (Exception e) {
                log.error("Schedule***close schedule selector error", e);
            }
        }
        // 注册选举信息
        selector = serviceWrapper.initElector();
        // 开启选举
        selector.start();
        isElectStarted.set(true);
    }

    /**
     * Reaction to a master change: this node gives up leadership if it has it. stopLeader(true)
     * keeps the Redis wrapper running, unlike every other stopLeader call in this class, which
     * passes false.
     */
    public void stateChanged() {
        try {
            ThreadLifeCycleManager.start();
            TraceIdUtil.createTraceId();
            RequestContextUtils.createRequestContext(null, null, null);
            log.info("Schedule***调度主节点发生了stateChanged:" + isLeaderFlag.get());
            if (isLeaderFlag.get()) {
                stopLeader(true);
            }
        } catch (Throwable t) {
            log.error("Schedule***error", t);
            throw t;
        }

    }

    /**
     * Runs the leader setup with exceptions propagated. On success the leader flag is set, so this
     * node's IP is written to the master path and the start time is recorded. On any failure the
     * partial setup is stopped through stopLeader(false), and the method waits selfCheck*50 ms
     * (250 ms for a self-check of 5) before returning without rethrowing.
     */
    public void takeLeadership() {
        long startTime = System.currentTimeMillis();
        try {
            ThreadLifeCycleManager.start();
            TraceIdUtil.createTraceId();
            RequestContextUtils.createRequestContext(null, null, null);
            log.info("Schedule***开始选举:");
            OperationContext oc = new OperationContext();
            // 设置应用Id
            oc.setAppId("bos");
            OperationContext.set(oc);
            innerBeginService(true);

            // 记录主节点地址及启动时间
            if (isLeaderFlag.get()) {
                // keepHeartbeat compares this stored address with the host IP on every round, so
                // this write is what lets later heartbeats keep the node as leader.
                zkStore.write(ZkConfig.getMasterServerPath(), ZkConfig.getHostIpAddress());
                setMasterStartTime(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            log.error("Schedule***调度服务启动异常:", e);
            stopLeader(false);
            try {
                Thread.sleep(ZkConfig.getSelfCheck() * 50);
            } catch (InterruptedException ex) {
                log.error(e);
            }
            return;
        } finally {
            log.info("Schedule***调度服务#takeLeadership costTime {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Loops only while this node is leader. Each round sleeps selfCheck seconds (5 gives 5000 ms),
     * applies the paused property to the trigger and relocks accounts. It continues only if the
     * trigger runs, the stored master IP equals this host's IP, the monitor has not paused the
     * instance and the wrapper's own keepAlive succeeds. Any other outcome, or an exception in the
     * round, reaches the break, and the node steps down through stopLeader(false).
     */
    public void keepHeartbeat() {
        long startTime = System.currentTimeMillis();
        try {
            while (isLeaderFlag.get()) {
                try {
                    Thread.sleep(ZkConfig.getSelfCheck() * 1000);
                    // 是否暂停trigger服务
                    if (pauseTriggerService() && trigger != null) {
                        trigger.setStatus(SchVisitorStatus.Paused);
                    } else if (trigger != null) {
                        trigger.setStatus(SchVisitorStatus.Running);
                    }
                    // 心跳保活
                    keepAlive();
                    // 当前正常运行的情况
                    if (trigger.isRunning()) {
                        String masterIp = zkStore.read(ZkConfig.getMasterServerPath(), null);
                        String hostIpAddress = ZkConfig.getHostIpAddress();
                        // 当前机器是master机器
                        if (StringUtils.equals(hostIpAddress, masterIp) && !Instance.isPausedServiceByMonitor()) {
                            // 心跳保活成功则继续
                            if (serviceWrapper.keepAlive()) {
                                log.info("Schedule***选举监控线程心跳中....");
                                continue;
                            }
                        } else {
                            log.info("Schedule***当前IP和masterIP不一致，需要下线处理。ZkConfig.getHostIpAddress：{} ,masterIp:{}", hostIpAddress, masterIp);
                        }
                    }
                } catch (Exception e1) {
                    log.error("Schedule***调度服务监听异常:", e1);
                }
                break;
            }
            // 退出心跳，下线主节点
            stopLeader(false);
        } catch (Exception e) {
            log.error("Schedule***调度服务启动异常:", e);
            stopLeader(false);
            try {
                Thread.sleep(ZkConfig.getSelfCheck() * 50);
            } catch (InterruptedException ex) {
                log.error(e);
            }
            return;
        } finally {
            log.info("Schedule***调度服务#keepHeartbeat costTime {}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 启动监控线程
     */
    private void startDaemonThread() {
        // Wakes every selfCheck seconds, for example 5 * 1000000000 ns = 5 s, and starts election
        // once if it has not started yet and the node has become eligible. The loop ends when stop
        // clears isStart, after the current park. The thread is a daemon so it does not hold the
        // JVM open, and uncaught errors are only logged.
        Thread loadThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
            while (isStart) {
                long sleepTime = ZkConfig.getSelfCheck() * 1000000000L;
                LockSupport.parkNanos(sleepTime);
                // 没有成功开启过选举，但满足条件了，则直接启动。
                if (isStart && !isElectStarted.get() && enableMasterElection()) {
                    beginLeaderElection();
                }
            }
        }));
        loadThread.setDaemon(true);
        loadThread.setName("BOSSchedule-ServiceDaemo");
        loadThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
            log.error("Schedule***scheduleservice.daemon thread error ", e);
        });
        loadThread.start();
    }

    /**
     * The request context is set to the account first because DBElectionHelper.tryLock takes no
     * account argument; the context decides which account it runs for.
     */
    private boolean tryLock(Account account) {

        RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
        return DBElectionHelper.tryLock();
    }

    /**
     * 锁租户信息
     *
     * @return
     */
    private List<Account> getElectedAccount() {
        // Collects the accounts this node will trigger. In Dev run mode every account is taken
        // without locking; otherwise only accounts whose DB lock succeeds are taken. An account
        // that is already locked, or whose lock throws, is logged and skipped, so one bad account
        // cannot stop the rest, and an empty list is passed on as is.
        List<Account> eList = new ArrayList<>(16);
        List<Account> allAccounts = ScheduleAccountUtils.getAllAccountsOfCurrentEnv(false);
        // 锁账套
        for (Account account : allAccounts) {
            RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
            try {
                if (ZkConfig.getRunMode() == RunMode.Dev) {
                    eList.add(account);
                } else if (tryLock(account)) {
                    eList.add(account);
                } else {
                    // 当前已存在锁，说明已有机器承载定时任务
                    log.info("Schedule***账套选举失败,已存在锁，当前accountId=" + account.getAccountId() + ",accountName=" + account.getAccountName());
                }
            } catch (Exception e) {
                // 账套选举失败，忽略异常，打印日志
                log.info("Schedule***账套选举异常,accountId=" + account.getAccountId() + ",accountName=" + account.getAccountName() + ",errMsg=" + e.getMessage());
            }
        }
        return eList;
    }

    /**
     * Public entry that does not throw on setup errors: on failure it stops the partial leader
     * state itself and returns.
     */
    public void beginService() {
        innerBeginService(false);
    }

    /**
     * @param isThrowExp 正向选举会抛出异常，心跳保活例外
     */
    private void innerBeginService(boolean isThrowExp) {
        // Accounts are locked before any setup, so the trigger is built from the locks held at
        // this moment. The executor manager must be started before the trigger. The leader flag is
        // set last on success, and status becomes InService only after that.
        List<Account> eList = getElectedAccount();
        // 初始化一些方法
        try {
            initDB();
            // 创建节点
            zkStore.ensureExisted(ZkConfig.getJobMessagePath(), String.valueOf(System.currentTimeMillis()));
            // 缺省值 设置初始时间
            zkStore.ensureExisted(ZkConfig.getScheduleChangedMessagePath(), String.valueOf(System.currentTimeMillis()));
            zkStore.ensureExisted(ZkConfig.getJobChangedMessagePath(), String.valueOf(System.currentTimeMillis()));
            // 初始化执行任务资源管理
            executorResourceMrg = serviceWrapper.initExecutorResourceMrg();
            // 根据消息模式生成对应消息监听器
            executorResourceMrg.setObjectFactory(getObjectFactory());
            executorResourceMrg.setZooKeeper();
            ExecutorResourceManager.setInstance(executorResourceMrg);
            // 初始化触发器
            trigger = new Trigger(eList);
            // 启动执行任务
            executorResourceMrg.start();
            // 启动触发器,触发器依赖执行任务的执行,所以需要启动顺序
            trigger.start();
            // compareAndSet lets only the first pass that gets here register the tenant and pause
            // listeners. They read the trigger field when an event arrives, so later leaderships
            // need no new registration.
            if (isListenerAdded.compareAndSet(false, true)) {
                // 添加租户账户监听
                addAccountChangedListener();
                // 添加触发器暂停服务监听
                addTriggerServiceListener();
            }
            // 启动灰度组配置监听和灰度组实例变化监听
            ScheduleGrayGroup.startConfigListener();
            isLeaderFlag.set(true);
        } catch (Exception e) {
            log.error("Schedule***schedule服务启动失败,切换节点", e);
            // Parts may have started already: the flag lets stopLeader, here or in
            // takeLeadership, stop them.
            isLeaderFlag.set(true);
            // 直接抛向上层，重新选举。
            if (isThrowExp) {
                // takeLeadership catches this, stops the partial setup and waits before returning.
                throw e;
            }
            // From beginService the partial setup is stopped here, and the method returns before
            // status changes to InService; a failure of that stop is only logged.
            try {
                stopLeader(false);
                return;
            } catch (Exception e2) {
                log.error("Schedule***beginService stopLeader", e2);
            }
        }
        curStatus = Status.InService;
        log.info("Schedule***beginService execute complete");
    }

    // 添加触发器暂停服务监听
    private void addTriggerServiceListener() {
        // Listens for changes to Schedule.trigger.paused. Pausing sets the trigger to Paused and
        // releases the DB lock of every account in the trigger's cluster map, each under its own
        // context. Resuming sets Running first so keepAlive will relock accounts, then waits
        // recoveryDelayTime_ms (one minute by default) on the listener's thread before
        // resumeService.
        ConfigurationUtil.observeChange("Schedule.trigger.paused", new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // 避免其他的对象
                if (!"Schedule.trigger.paused".equals(key) || trigger == null) {
                    return;
                }
                ThreadLifeCycleManager.start();
                if (Boolean.parseBoolean(String.valueOf(newValue))) {
                    // 要暂停服务
                    trigger.setStatus(SchVisitorStatus.Paused);
                    for (Account account : trigger.getElectedAccountsOfCluster().values()) {
                        // 创建上下文
                        RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
                        // 释放
                        DBElectionHelper.releaseLock();
                    }
                } else {
                    // 要启动服务
                    trigger.setStatus(SchVisitorStatus.Running);
                    keepAlive();
                    // 集群模式运行时,tryLock成功后,停留进行周期任务的恢复时间
                    try {
                        Thread.sleep(recoveryDelayTime_ms);
                    } catch (InterruptedException e) {
                    }
                    trigger.resumeService();
                }
            }
        });
    }

    /**
     * Steps down first if this node is leader. The elector and wrapper are closed only if start
     * had run, and isElectStarted and isStart are cleared. The daemon thread sees isStart false
     * when it next wakes and exits.
     */
    @Override
    public void stop() {
        log.info("Schedule***Schedule Server begins to stop!");
        if (isLeaderFlag.get()) {
            stopLeader(false);
        }
        if (isStart) {
            if (selector != null) {
                selector.close();
            }
            if (serviceWrapper != null) {
                serviceWrapper.stop();
            }
            isElectStarted.set(false);
        }
        isStart = false;
        super.stop();
        log.info("Schedule***Schedule Server is stopped!");
    }

    /**
     * The leader flag is cleared first, in one step with its check, so repeated or concurrent
     * calls after the first do nothing. The executor is stopped before the trigger. The Redis
     * wrapper is kept alive only when the call comes from a master state change.
     */
    private void stopLeader(boolean isFromStateChanged) {
        if (isLeaderFlag.getAndSet(false)) {
            if (trigger != null) {
                // The executor manager is stopped only when a trigger exists. Neither field is
                // cleared here, so the next leadership replaces them.
                executorResourceMrg.stop();
                trigger.stop();
            }
            // 主节点切换事件触发时不停止redis的serviceWrapper
            if (serviceWrapper instanceof RedisScheduleServiceWrapper && !isFromStateChanged) {
                serviceWrapper.stop();
            }
            // Pairs with ScheduleGrayGroup.startConfigListener in innerBeginService.
            ScheduleGrayGroup.stopConfigListener();
            log.info("Schedule***调度主节点触发了停止主节点动作");
        }
    }

    /**
     * ZooKeeper and MQ modes, compared ignoring case, both yield an MQObjectFactory. Any other
     * mode yields null, and a null mode throws NullPointerException from equalsIgnoreCase.
     */
    protected ObjectFactory createObjectFactory(String messageMode) {
        if (messageMode.equalsIgnoreCase("ZooKeeper")) {
            return new MQObjectFactory();
        } else if (messageMode.equalsIgnoreCase("MQ")) {
            return new MQObjectFactory();
        }
        return null;
    }

    /**
     * True only when an instance exists, has started, is leader, and its trigger exists and runs.
     * The schedule and job message methods use it to drop messages on every other node.
     */
    public static boolean isRunning() {
        return (instance != null) && instance.isStarted() && instance.isLeader() && (instance.getTrigger() != null) && instance.getTrigger().isRunning();
    }

    /**
     * 调度处理当前application节点
     */
    public static void scheduleProcessChanged(String message) {
        // Messages that arrive on a node that is not the running leader are ignored without error;
        // the instance and manager null checks come after this.
        if (!isRunning()) {
            return;
        }
        ScheduleService scheduleService = getInstance();
        if (scheduleService == null) {
            throw new KDBizException(
                    ResManager.loadKDString("调度服务未启动", "ScheduleService_0", BOS_SCHEDULE_CORE));
        }
        ScheduleManager scheduleManager = scheduleService.getScheduleManager();
        if (scheduleManager != null) {
            scheduleManager.scheduleProcessChanged(message);
        }
    }

    /**
     * 任务主动触发当前application节点
     */
    public static void jobProcessChanged(String message) {
        // Same gating as scheduleProcessChanged, forwarding the message to the manager's
        // jobProcessChanged instead.
        if (!isRunning()) {
            return;
        }
        ScheduleService scheduleService = getInstance();
        if (scheduleService == null) {
            throw new KDBizException(
                    ResManager.loadKDString("调度服务未启动", "ScheduleService_0", BOS_SCHEDULE_CORE));
        }
        ScheduleManager scheduleManager = scheduleService.getScheduleManager();
        if (scheduleManager != null) {
            scheduleManager.jobProcessChanged(message);
        }
    }

    /**
     * Gray configuration updates go straight to ScheduleGrayGroup. Unlike the schedule and job
     * messages, they are applied on every node whether or not it leads.
     */
    public static void grayChanged(String message) {
        ScheduleGrayGroup.updateGrayConfig(message);
    }

    public static void grayInstanceChanged(String message) {
        ScheduleGrayGroup.updateGrayInstance(message);
    }

    /**
     * 获取键值存储
     *
     * @return
     */
    public ActiveKeyValueStore getZkStore() {
        return zkStore;
    }

    /**
     * Unlike the other message methods, this is not gated by isRunning: every node with an
     * instance runs stateChanged, which acts only if this node is leader. getInstance may start
     * the service first if it has not started.
     */
    public static void masterChanged() {
        ScheduleService scheduleService = getInstance();
        if (scheduleService == null) {
            throw new KDBizException(
                    ResManager.loadKDString("调度服务未启动", "ScheduleService_0", BOS_SCHEDULE_CORE));
        }
        scheduleService.stateChanged();
    }

    /**
     * Zero until this node first gains leadership; takeLeadership sets it, and stepping down does
     * not reset it.
     */
    public long getMasterStartTime() {
        return masterStartTime;
    }

    public void setMasterStartTime(long masterStartTime) {
        this.masterStartTime = masterStartTime;
    }
}
