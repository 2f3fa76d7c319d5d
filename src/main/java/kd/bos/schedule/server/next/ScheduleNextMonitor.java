/*
 * Drives time-based scheduling. A monitor thread wakes every 15 seconds, loads each account's
 * enabled schedule plans from the database into the visitor's in-memory buckets (schedule type,
 * then plan key, then a list of plans), and keeps each plan's queue of upcoming time points topped
 * up. When a point is due, the plan is wrapped in a TimerPulse and put on the least-loaded server
 * queue. Change messages from ZooKeeper child nodes or the ScheduleManager methods are decoded and
 * applied on pool threads by removing and re-registering the affected plans. Every bucket change
 * and every firing holds the scheduleVisitor monitor, and stop() ends both the loop and the
 * listeners.
 */
package kd.bos.schedule.server.next;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.SqlParameter;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PluginType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.dao.dbImpl.DbJobOperation;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.queueManager.IScheduleMqRoute;
import kd.bos.schedule.server.schedulecreator.SchVisitorStatus;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleAccountUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * Runs as the monitor thread's Runnable and also serves ScheduleManager change calls, and both
 * paths work on the visitor's buckets and this instance's timing state.
 */
public class ScheduleNextMonitor implements Runnable, ScheduleManager {

    private static final Log logger = LogFactory.getLog(ScheduleNextMonitor.class);
    private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";
    /**
     * Process-wide message-queue route. The default anonymous instance overrides nothing, and
     * because the field is static, registerMqroute replaces it for every monitor at once.
     */
    private static IScheduleMqRoute mqroute = new IScheduleMqRoute() {
    };
    /**
     * Route for the job and schedule id lookups. genScheduleInfos queries the 'sys' route instead,
     * and fillOrgId also uses the permission route.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;
    /**
     * Value written into a change node once a handler has claimed it, so that later passes over
     * the same children skip that node.
     */
    private static final String READED = "readed";
    /**
     * Result-set column labels read by toInfo. Each must match a column or alias in the select
     * list that genScheduleInfos builds.
     */
    private static final String FCLASSNAME = "fclassname";
    private static final String FOVERTIME = "fovertime";
    private static final String FJOBMSGRECEIVER = "fjobmsgreceiver";
    private static final String FJOBPRINCIPAL = "fjobprincipal";
    /**
     * Set only by stop(). It is volatile so that the monitor loop, scanPlan and pool threads see
     * it without locking.
     */
    private volatile boolean isStop = false;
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
    /**
     * Names the 'ftaskclass' alias that genScheduleInfos selects from the task definition's class
     * name.
     */
    public static final String FTASKCLASS = "ftaskclass";
    private static final String SHAREPARAMS = "SHAREPARAMS";
    /**
     * 推送任务的平台
     */
    private JobDispatcher jobDispatcher;
    /**
     * Read once at class load from the system property, defaulting to true. When it is on, due
     * plans whose account is not in accountMap are skipped instead of queued.
     */
    private static boolean checkAccount = Boolean.parseBoolean(
            System.getProperty("Schedule.monitor.check.removedaccount", "true"));
    /**
     * Owns the bucket map and the server queues. Its monitor is the lock for every bucket change
     * and every firing pass in this class.
     */
    private ScheduleVisitor scheduleVisitor;
    /**
     * App-to-cloud map that initCloudMapping loads from t_meta_appruntime. It is set back to null
     * at the end of each genScheduleInfos call, so each scan reloads it.
     */
    private Map<String, String> cloudMapping;
    /**
     * Holds, for each schedule type keyed by enum name, the baseline instant from which
     * fireScheduleCalcInterval counts elapsed units. The first cycle seeds it and
     * fireSchedule_Inner resets it.
     */
    private Map<String, ZonedDateTime> timeIntervalMap = new HashMap<>();
    /**
     * Created by startToListenScheduleChange even when ZooKeeper is off. The change handlers read,
     * mark and delete message nodes through it.
     */
    protected ActiveKeyValueStore zkStore = null;
    /**
     * Curator caches on the schedule-change and job-change paths. stop() closes both.
     */
    private PathChildrenCache scheduleChangeListener;
    private PathChildrenCache jobChangeListener;
    //Next 模型检查计划的时间间隔，默认15S
    private Integer timeInterval = 15;
    //是否已完成首次扫描账套计划
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    //账套列表
    private Map<String, Account> accountMap = new HashMap<>();

    /**
     * Fallback used when the aspect class cannot be loaded. It reports an empty set, so no app is
     * treated as disabled.
     */
    private IScheduleMonitorAspect monitorAspect = Collections::emptySet;
    
    /**
     * 禁用的应用编码
     */
    private Map<String, Set<String>> disabledAppNumMap = new ConcurrentHashMap<>(6);

    /**
     * Loads the aspect reflectively by class name. Any failure, including a missing class, is
     * logged and leaves the empty-set fallback in place, so construction still succeeds.
     */
    public ScheduleNextMonitor(ScheduleVisitor scheduleVisitor) {
        this.jobDispatcher = new JobDispatcherProxy();
        this.scheduleVisitor = scheduleVisitor;
        try{
        	monitorAspect = (IScheduleMonitorAspect) Class.forName("kd.bos.schedule.aspect.ScheduleNextMonitorAspect").newInstance();
        }catch (Throwable t){
        	logerr("Schedule***error",t);
        }
    }

    public static IScheduleMqRoute getMqroute() {
        return mqroute;
    }

    public static void registerMqroute(IScheduleMqRoute mqroute) {
        ScheduleNextMonitor.mqroute = mqroute;
    }

    /**
     * Replaces any earlier registration of the same plan id and job, then files the plan under its
     * schedule type and plan key. The caller must have bound a RequestContext for the plan's
     * tenant and account, because the removal step only matches plans of the current context.
     */
    public void registerSchedule(ScheduleInfo schInfo) {
        // Runs before the lock is taken. For example, a Minutes plan with repeat 30 registered at
        // 09:00 gets a last execute time of 09:30.
        pushLastExecuteTime(schInfo);
        // The buckets are changed under the visitor's lock, as the monitor thread fires them.
        synchronized (scheduleVisitor) {
            //register前，先从内存中移除该计划的旧注册
            List<String> schIds = new ArrayList<>();
            schIds.add(schInfo.getId());
            // Without this removal, a re-registered plan would be held twice in its list, each
            // copy with its own point queue.
            afterDeleteJobWithScheduleIds(schInfo.getJobId(), schIds);
            //缓冲 计划
            Map<String, List<ScheduleInfo>> sub = scheduleVisitor.getSchedules().get(schInfo.getScheduleType().name());
            List<ScheduleInfo> sublist = null;
            StringBuilder log = new StringBuilder();
            // When the type map is created here, the plan list is created with it, so only the
            // first log fragment is added in that case.
            if (sub == null) {
                sub = new HashMap<>();
                sublist = new ArrayList<>();
                sub.put(schInfo.getPlan(), sublist);
                scheduleVisitor.getSchedules().put(schInfo.getScheduleType().name(), sub);
                log.append("---Register schedule plan 1---");
            }
            sublist = sub.get(schInfo.getPlan());
            // The type map already exists but this plan key is new, so only the second fragment is
            // logged.
            if (sublist == null) {
                sublist = new ArrayList<>();
                sub.put(schInfo.getPlan(), sublist);
                log.append("---Register schedule plan 2---");
            }

            sub.get(schInfo.getPlan()).add(schInfo);
            if (logger.isDebugEnabled()) {
                logger.debug("Schedule***Register plan{},{},planId:{},jobNumber={}", log, schInfo.getId(), schInfo.getPlan(), schInfo.getJobInfo().getNumber());
            }
        }

        //统计-Register
        ObservableModel model = new ObservableModel(schInfo.getTenantId(), schInfo.getAccountId(), "Server", "Register", schInfo);
        ObservableLogHandler.collectData(model);
    }

    /**
     * 计时器触发线程，内部处理当前时间时候应该触发任务
     *
     * @throws InterruptedException
     */
    public void oneCycle() throws InterruptedException {
        //当处于停止状态时，【新扫描】的计划直接跳过
        if (scheduleVisitor.getStatus() == SchVisitorStatus.Paused) {
            // Returning here also skips the account refresh, so accounts added while paused reach
            // accountMap on the first cycle after resuming.
            return;
        }
        //当前环境可以调度状态的账套
        List<Account> accounts = ScheduleAccountUtils.getAllAccountsOfCurrentEnv(false);
        // accountMap is keyed by account id and only gains entries here. The first-cycle scan
        // walks it, and fireSchedule_Inner checks it when checkAccount is on.
        for (Account account : accounts) {
            accountMap.put(account.getAccountId(), account);
        }

        //首次运行时初始化各刻度的起始时间，并扫描各账套的计划
        if (!isRunning.get()) {
            // All eleven baselines start at the same whole second. Later resets in
            // fireSchedule_Inner move them apart per type.
            ZonedDateTime cur = ZonedDateTime.now();
            timeIntervalMap.put(ScheduleTypeNextEnums.Seconds.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Minutes.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Hours.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Days.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Weeks.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Months.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Years.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Other.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.NoRepeat.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Delay.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            timeIntervalMap.put(ScheduleTypeNextEnums.Detect.name(), cur.truncatedTo(ChronoUnit.SECONDS));
            // Accounts are scanned one after another on the monitor thread. An ordinary exception
            // in one account is logged inside scanPlan, so the remaining accounts still load.
            for (Map.Entry<String, Account> row : accountMap.entrySet()) {
                Account account = row.getValue();
                scanPlan(account);
                logger.info("Schedule***Acccount run successfully!accountId:{},accountName:{},accountNumber:{},tenantId:{}",
                        account.getAccountId(), account.getAccountName(), account.getAccountNumber(), account.getTenantId());
            }
            // Set only after every account is scanned. If a scan throws an Error, the flag stays
            // false and the next cycle rescans all accounts and reseeds the baselines.
            isRunning.set(true);
            logger.info("Schedule***Monitor thread run successfully!");
        }

        // Each call takes the visitor lock separately, so change messages handled on pool threads
        // can be applied between two types of the same cycle.
        fireSchedule(ScheduleTypeNextEnums.Seconds);
        fireSchedule(ScheduleTypeNextEnums.Minutes);
        fireSchedule(ScheduleTypeNextEnums.Hours);
        fireSchedule(ScheduleTypeNextEnums.Days);
        fireSchedule(ScheduleTypeNextEnums.Weeks);
        fireSchedule(ScheduleTypeNextEnums.Months);
        fireSchedule(ScheduleTypeNextEnums.Years);
        fireSchedule(ScheduleTypeNextEnums.Other);
        fireSchedule(ScheduleTypeNextEnums.Delay);
        fireSchedule(ScheduleTypeNextEnums.Detect);
        fireSchedule(ScheduleTypeNextEnums.NoRepeat);
    }

    /**
     * 加载计划，每次生成计划前需要把旧计划删除
     */
    public void scanPlan(Account account) {
        // Only the tenant and account ids are read, so the bare Account built for a Refresh
        // message is enough here.
        String tenantId = account.getTenantId();
        String accountId = account.getAccountId();
        // Checked before any work, so a stopped monitor neither scans nor registers.
        if (isStop) {
            logger.info("Schedule***ScheduleNextmonitor isStop");
            return;
        }
        //设置请求上下文
        RequestContextUtils.createRequestContext(tenantId, accountId, null);
        
        // 一次性加载禁用应用
        ThreadPools.executeOnce("BOSSchedule-initDisableApp-Thread", () -> {
        	
        	logger.info("Schedule***BOSSchedule-initDisableApp begin");

        	// The disabled-app set comes from the aspect. registerDisableApps stores it under the
        	// account of the RequestContext seen by this block, which is what full scans in
        	// genScheduleInfos later filter on.
        	Set<String> appNums = monitorAspect.getDisabledAppNum();
        	
    		registerDisableApps(appNums);
    		// Nothing is purged when the set is empty, which also keeps the IN list from being
    		// built with no placeholders.
    		if (!appNums.isEmpty()) {
    			// 移除禁用应用下启用的BIZ任务的计划
				StringBuilder strSQL = new StringBuilder("SELECT a.FID FROM T_SCH_JOB a left join T_SCH_TASKDEFINE b "
						+ "on a.ftaskdefineid = b.fid  WHERE a.FSTATUS = '1' and a.FJOBTYPE = 'BIZ' and b.FAPPID in (");

				// One bind value per app. All values share the same parameter name, so binding
				// follows the order of the placeholders.
				List<SqlParameter> params = new ArrayList<>(appNums.size());
				for(String appNum : appNums) {
					params.add(new SqlParameter(":FAPPID", Types.VARCHAR, appNum));	
					strSQL.append(" ?,");
				}
				// Drops the trailing comma, so for two apps ' ?, ?,' becomes ' ?, ?' before the
				// closing parenthesis.
				strSQL.deleteCharAt(strSQL.length() - 1).append(")");
				
				// Finds enabled (FSTATUS '1') BIZ jobs whose task definition belongs to a disabled
				// app. A job without a definition has a null FAPPID, fails the IN test and is not
				// returned.
				List<String> jobIds = DB.query(Sch_Route, strSQL.toString(), params.toArray(),rs -> {
					List<String> ids = new ArrayList<>(10);
					while (rs.next()) {
						ids.add(rs.getString("fid"));
					}
					return ids;
				});
				
				// Each job's plans are removed from memory only. The job rows in the database are
				// not changed here.
				for(String jobId : jobIds) {
					afterDeleteJob(jobId);
				}

				logger.info("Schedule***BOSSchedule-initDisableApp end,appNum : {}, jobIds : {}", appNums, jobIds);
    		}
        	
        	
        });
        
        logger.info("Schedule***Background transaction has started scanning account:{} generated schedule plan", account.getAccountName());
        // Opens a new transaction for the scan. Any Exception raised while loading is logged
        // below, and the method then returns normally.
        try (TXHandle h = TX.requiresNew(getClass().getName())) {
            // A null id means a full scan of every enabled plan of the current account.
            List<ScheduleInfo> enableScheduleInfos = genScheduleInfos(null);
            logger.info("Schedule***{},{}:The total of plan:{}", tenantId, accountId, enableScheduleInfos.size());
            for (ScheduleInfo info : enableScheduleInfos) {
                if (isStop) {
                    break;
                }
                // An ordinary exception skips just that plan. Any other Throwable is logged and
                // rethrown, which passes the catch below (it takes only Exception) and aborts the
                // account scan.
                try {
                    registerSchedule(info);
                } catch (Exception e) {
                    logerr("Error:Schedule***An error occurred while generating plan:{},jobNumber={},tenantId:{},accountId:{}", info.getId(), info.getJobInfo().getNumber(), tenantId, accountId, e);
                } catch (Throwable t) {
                    logerr("Error:Schedule***An error occurred while generating plan:{},jobNumber={},tenantId:{},accountId:{}", info.getId(), info.getJobInfo().getNumber(), tenantId, accountId, t);
                    throw t;
                }
            }
            // Builds a log summary per type such as 'Days:planA:3,planB:1,', with the types
            // appended one after another.
            StringBuilder tmp = new StringBuilder();
            Map<String, List<ScheduleInfo>> mp = null;
            if (scheduleVisitor.getSchedules() != null) {
                for (Map.Entry<String, Map<String, List<ScheduleInfo>>> entry : scheduleVisitor.getSchedules().entrySet()) {
                    mp = entry.getValue();
                    tmp.append(entry.getKey()).append(":");
                    if (mp != null) {
                        for (Map.Entry<String, List<ScheduleInfo>> sub : mp.entrySet()) {
                            tmp.append(sub.getKey()).append(":").append(sub.getValue().size()).append(",");
                        }
                    } else {
                        tmp.append(entry.getKey()).append(":").append("0,");
                    }
                }
                logger.info("Schedule***Plan assignment:{},tenantId:{},account:{}", tmp, tenantId, accountId);
            } else {
                logger.info("Schedule***Schdule is empty,not execute!,tenantId:{},accountId:{}", tenantId, accountId);
            }
        } catch (Exception e) {
            logerr("Error:Schedule***Background transaction has started scanning account：{} an error occurred", accountId, e);
        }
    }

    /**
     * Sets up the two ZooKeeper watchers. When ZooKeeper support is off, it still creates zkStore
     * and then returns, so changes reach this monitor only through direct calls to
     * scheduleProcessChanged and jobProcessChanged.
     */
    public void startToListenScheduleChange() {
        zkStore = ActiveKeyValueStore.create();
        if (!ZkConfig.isSupportZk()) {
            return;
        }
        // The true flag makes Curator cache node data, but the handlers still reread every child
        // through zkStore.
        scheduleChangeListener = new PathChildrenCache(zkStore.getCuratorFramework(), ZkConfig.getScheduleChangedMessagePath(), true);
        jobChangeListener = new PathChildrenCache(zkStore.getCuratorFramework(), ZkConfig.getJobChangedMessagePath(), true);
        // The event's own node is ignored and each add or update rereads all children. One message
        // can therefore be seen by several events, which is why the handler marks nodes as read.
        PathChildrenCacheListener listener = (CuratorFramework client, final PathChildrenCacheEvent event) -> {
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED || event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED) {

                List<String> children = zkStore.getChildren(ZkConfig.getScheduleChangedMessagePath());
                scheduleProcessChanged(children);


            }
        };

        // Job changes react to additions only, so an update to an existing job node triggers
        // nothing.
        PathChildrenCacheListener jobListener = (CuratorFramework client, final PathChildrenCacheEvent event) -> {
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {
                List<String> children = zkStore.getChildren(ZkConfig.getJobChangedMessagePath());
                jobProcessChanged(children);
            }
        };

        scheduleChangeListener.getListenable().addListener(listener);
        jobChangeListener.getListenable().addListener(jobListener);
        // A start failure is only logged, and the monitor keeps running without change
        // notifications.
        try {
            scheduleChangeListener.start();
            jobChangeListener.start();
        } catch (Exception e) {
            logerr("Error:Schedule***Plan change listener startup failed", e);
        }
    }

    /**
     * 按计划类型设置最近执行时间
     */
    private void pushLastExecuteTime(ScheduleInfo schInfo) {
        // Sets lastExecuteTime one repeat period ahead of now, so Hours with repeat 2 at 10:00
        // gives 12:00. Years always adds one year. Other, NoRepeat, Delay and Detect keep whatever
        // they already held.
        ZonedDateTime zonedDateTime = ZonedDateTime.now();
        switch (schInfo.getScheduleType()) {
            case Seconds:
                schInfo.setLastExecuteTime(zonedDateTime.plusSeconds(schInfo.getRepeatNum()));
                break;
            case Minutes:
                schInfo.setLastExecuteTime(zonedDateTime.plusMinutes(schInfo.getRepeatNum()));
                break;
            case Hours:
                schInfo.setLastExecuteTime(zonedDateTime.plusHours(schInfo.getRepeatNum()));
                break;
            case Days:
                schInfo.setLastExecuteTime(zonedDateTime.plusDays(schInfo.getRepeatNum()));
                break;
            case Weeks:
                schInfo.setLastExecuteTime(zonedDateTime.plusWeeks(schInfo.getRepeatNum()));
                break;
            case Months:
                schInfo.setLastExecuteTime(zonedDateTime.plusMonths(schInfo.getRepeatNum()));
                break;
            case Years:
                schInfo.setLastExecuteTime(zonedDateTime.plusYears(1));
                break;
            default:
                break;
        }
    }

    /**
     * Claims each unread child by writing the read marker before processing, so a concurrent pass
     * that rereads the node skips it, and deletes the node afterwards. The second loop then
     * deletes every listed node, including those another pass claimed.
     */
    private void scheduleProcessChanged(List<String> changeMsgList) {
        //过滤重复消息
        for (String changeNode : changeMsgList) {
            String changePath = ZkConfig.getScheduleChangedMessagePath() + "/" + changeNode;
            String message = zkStore.read(changePath, null);
            if (!READED.equals(message)) {
                zkStore.write(changePath, READED);
                // Processing only decodes the message and hands the work to a pool thread, so the
                // node is usually deleted before the change itself is applied.
                scheduleProcessChanged(message);
                //处理完毕，清除changeMsg
                try {
                    zkStore.delete(changePath);
                } catch (Exception e) {
                    logerr("Error:Schedule***scheduleProcessChange error!", e);
                }
            }
        }
        // Deletes every child in the listing, whether it was processed in this pass or was already
        // marked as read.
        for (String changeNode : changeMsgList) {
            zkStore.delete(ZkConfig.getScheduleChangedMessagePath() + "/" + changeNode);
        }
    }

    /**
     * 调度计划变更处理
     *
     * @param message
     */
    @Override
    public void scheduleProcessChanged(String message) {
        // The message is a JSON object of strings. flag selects the action, and tenantId,
        // accountId and userId set the context the work runs under. Here jobIds is a
        // comma-separated string, unlike the JSON arrays used in job messages.
        Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
        logger.info("Schedule***processChanged : {}", message);
        String flag = changeMsgMap.get("flag");
        String tenantId = changeMsgMap.get("tenantId");
        String accountId = changeMsgMap.get("accountId");
        String userId = changeMsgMap.get("userId");
        String jobIds = changeMsgMap.get("jobIds");
        final List<String> jobIdList;
        if (StringUtils.isNotBlank(jobIds)) {
            // For 'a,b' this yields [a, b]. A blank value gives an empty list instead.
            jobIdList = Arrays.asList(jobIds.split(","));
        } else {
            jobIdList = new ArrayList<>(1);
        }
        // The action runs on a pool thread with its own request context, so the listener callback
        // does not wait for the database work.
        ThreadPools.executeOnce("BOSSchedule-ScheduleChangeExecute", () -> {
            RequestContextUtils.createRequestContext(tenantId, accountId, userId);
            String scheduleId = changeMsgMap.get("scheduleId");
            // An unknown flag does nothing. Add and Update both remove the plan and reload it from
            // the database. Refresh rescans the whole account using a bare Account that holds only
            // the two ids.
            if ("Add".equals(flag)) {
                afterAddSchedule(scheduleId);
            } else if ("Update".equals(flag)) {
                afterUpdateSchedule(scheduleId, jobIdList);
            } else if ("Delete".equals(flag)) {
                afterDeleteSchedule(scheduleId);
            } else if ("Disable".equals(flag)) {
                disableSchedule(scheduleId);
            } else if ("Enable".equals(flag)) {
                enableSchedule(scheduleId);
            } else if ("Refresh".equals(flag)) {
                Account ac = new Account();
                ac.setAccountId(accountId);
                ac.setTenantId(tenantId);
                scanPlan(ac);
                logger.info("Schedule***账套调度刷新成功!{}", accountId + ":" + tenantId);
            }
        });

    }

    /**
     * Uses the same claiming scheme as for schedule nodes. Nodes that are already marked as read
     * are deleted in this same pass instead of in a second loop.
     */
    private void jobProcessChanged(List<String> changeMsgList) {
        //过滤重复消息
        for (String changeNode : changeMsgList) {
            String changePath = ZkConfig.getJobChangedMessagePath() + "/" + changeNode;
            String message = zkStore.read(changePath, null);
            if (!READED.equals(message)) {
                zkStore.write(changePath, READED);
                jobProcessChanged(message);
                //处理完毕，清除changeMsg
                try {
                    zkStore.delete(changePath);
                } catch (Exception e) {
                    logerr("Error:Schedule***zkStore.delete error!", e);
                }
            } else {
                try {
                    zkStore.delete(changePath);
                } catch (Exception e) {
                    logerr("Error:Schedule***zkStore.delete error!", e);
                }
            }
        }
    }

    /**
     * 任务变更处理
     *
     * @param message
     */
    @Override
    public void jobProcessChanged(String message) {

        // In job messages, scheduleIds and jobIds are JSON string arrays and are parsed with
        // fromJsonStringToList.
        Map<String, String> changeMsgMap = SerializationUtils.fromJsonString(message, Map.class);
        logger.info("Schedule***jobProcessChanged : {}", message);
        String flag = changeMsgMap.get("flag");
        String tenantId = changeMsgMap.get("tenantId");
        String accountId = changeMsgMap.get("accountId");
        String userId = changeMsgMap.get("userId");
        String scheduleIds = changeMsgMap.get("scheduleIds");
        final List<String> scheduleIdList;
        if (StringUtils.isNotBlank(scheduleIds)) {
            scheduleIdList = SerializationUtils.fromJsonStringToList(scheduleIds, String.class);
        } else {
            scheduleIdList = new ArrayList<>(1);
        }
        // Runs on a pool thread with the sender's tenant, account and user bound first.
        ThreadPools.executeOnce("BOSSchedule-SchedulejobChangeExecute", () -> {
            RequestContextUtils.createRequestContext(tenantId, accountId, userId);
            String jobId = changeMsgMap.get("jobId");
            String jobIdStr = changeMsgMap.get("jobIds");
            List<String> jobIds;
            if (StringUtils.isNotBlank(jobIdStr)) {
                jobIds = SerializationUtils.fromJsonStringToList(jobIdStr, String.class);
            } else {
                jobIds = Collections.emptyList();
            }
            // Flags that match no case fall through and do nothing.
            switch (flag) {
                case "Disable":
                    // Without schedule ids, the job is disabled in the database and all of its
                    // plans are removed. With schedule ids, the same database update runs but only
                    // the listed plans are removed.
                    if (scheduleIdList.isEmpty()) {
                        disableJob(jobId);
                    } else {
                        afterDisableJobWithScheduleIds(jobId, scheduleIdList);
                    }
                    break;
                case "Enable":
                    enableJob(jobId);
                    break;
                case "Update":
                    afterUpdateJob(jobId);
                    break;
                case "Delete":
                    // Delete changes memory only and writes nothing to the database.
                    if (scheduleIdList.isEmpty()) {
                        afterDeleteJob(jobId);
                    } else {
                        afterDeleteJobWithScheduleIds(jobId, scheduleIdList);
                    }
                    break;
                case "batchUpdateJob":
                    // An empty or missing jobIds list is ignored.
                    if (!CollectionUtils.isEmpty(jobIds)) {
                        batchUpdateJob(jobIds);
                    }
                    break;
            }
        });

    }

    /**
     * Fires one type's bucket. It first resets the type's baseline once a full cycle of units has
     * elapsed, then for each plan tops up time points, drops plans left with none, and queues
     * those that are due. The caller holds the visitor lock, and a failure in one plan is logged
     * before moving on to the next.
     */
    private void fireSchedule_Inner(ScheduleTypeNextEnums sch, Long scg, ZonedDateTime currentTime) throws InterruptedException {
        Map<String, List<ScheduleInfo>> sub = null;
        List<ScheduleInfo> sList = null;
        // Baseline resets happen at 60 for Seconds and Minutes, 24 for Hours, 28 for Days, 4 for
        // Weeks, 12 for Months, 1 for Years, and on every pass for NoRepeat. For example, a
        // Seconds baseline of 10:00:00 with now at 10:01:05 gives 65, so the baseline moves to
        // 10:01:05. Other, Delay and Detect are never reset, and scg is not read after this block.
        if (sch == ScheduleTypeNextEnums.Seconds && scg >= 60) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Minutes && scg >= 60) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Hours && scg >= 24) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Days && scg >= 28) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Weeks && scg >= 4) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Months && scg >= 12) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.Years && scg >= 1) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        } else if (sch == ScheduleTypeNextEnums.NoRepeat) {
            timeIntervalMap.put(sch.name(), currentTime.truncatedTo(ChronoUnit.SECONDS));
        }

        // A type with no registered plans is skipped before any work.
        sub = scheduleVisitor.getSchedules().get(sch.name());
        if (sub == null) {
            logger.debug("Schedule***该刻度上未注册调度计划:{}", sch.name());
            return;
        }
        logger.debug("Schedule***该刻度上已注册调度计划:{},size:{}", sch.name(), sub.size());
        for (Map.Entry<String, List<ScheduleInfo>> entry : sub.entrySet()) {
            Iterator<ScheduleInfo> it = entry.getValue().iterator();
            while (it.hasNext()) {
                ScheduleInfo info = it.next();
                try {
                    //当可运行时间小于2个时，触发生成时间点动作
                    if (info.getPointOfTime().size() < 2 && info.getScheduleType() != ScheduleTypeNextEnums.Detect && info.getScheduleType() != ScheduleTypeNextEnums.Delay) {
                        // Keeps at least two points queued, appending with isRefresh false. Delay
                        // and Detect plans never generate points here.
                        genSchedule(info, false);
                        //统计-GenTimes
                        ObservableModel model = new ObservableModel(info.getTenantId(), info.getAccountId(), "Server", "GenTimes", info);
                        ObservableLogHandler.collectData(model);
                    }
                    //如果计划没有时间点了，删除
                    if (info.getPointOfTime().isEmpty()) {
                        // A plan whose queue is still empty after generation is dropped from its
                        // list, and only a new registration brings it back.
                        it.remove();
                        logger.info("Schedule***schedule has no PointOfTime and remove:{},{},{}", info.getId(), info.getJobId(), info.getPlan());
                        continue;
                    }

                    //如果可运行，则推送任务，运行完毕清空
                    if (allowExecute(currentTime, info)) {
                        // allowExecute has already polled the due point, so each skip below
                        // consumes that point instead of retrying it on the next cycle. The plan's
                        // own account context is set before the database calls that follow.
                        RequestContextUtils.createRequestContext(info.getTenantId(), info.getAccountId(), null);
                        TimerPulse timerPulse = new TimerPulse(generateTaskId(info), info);
                        SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Server", "generateTime", timerPulse);
                        // With checkAccount on, a plan whose account is absent from this cycle's
                        // accountMap is counted and skipped.
                        if (checkAccount && !accountMap.containsKey(info.getAccountId())) {
                            logger.info("Schedule***数据中心已移除 accountId = {},scheduleId = {},jobNumber={}", info.getAccountId(), info.getId(), info.getJobInfo().getNumber());
                            SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Server", "accountNotExist", timerPulse);
                            continue;
                        }

                        //仅在运行状态，才会发布新任务
                        if (scheduleVisitor.getStatus() == SchVisitorStatus.Paused) {
                            logger.info("Schedule***服务处于停止状态，不发布新任务 accountId = {},scheduleId = {},jobNumber={}", info.getAccountId(), info.getId(), info.getJobInfo().getNumber());
                            SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Server", "scheduleVisitorPaused", timerPulse);
                            continue;
                        }

                        // The JobInfo belongs to the plan and is reused on every firing, so these
                        // fields are reset each time before queuing.
                        JobInfo jobInfo = info.getJobInfo();
                        jobInfo.setFromScheduler(true);
                        long groupId = 0L;
                        jobInfo.setGroupId(groupId);
                        jobInfo.setExecuteTime(1);
                        //1. 有重试 2. 集群模式下【分片任务、分片广播】直接使用数据库的Max值
                        if (jobInfo.getRetryTime() > 0 || jobInfo.getRouteMode() != RouteMode.RAMDOM) {
                            // The group id stays 0 for random-route jobs without retries.
                            // Otherwise it is taken from DbJobOperation.getGroupMax().
                            groupId = DbJobOperation.getGroupMax();
                            jobInfo.setGroupId(groupId);
                        }

                        pushJob(timerPulse);
                        // Delay and Detect plans fire once. After queuing, they are removed from
                        // the bucket through the loop's own iterator.
                        deleteDelayOrDetectSchedule(it, info);
                    }
                } catch (Throwable t) {
                    logerr("Error:Schedule*** fireSchedule_Inner fail,schedule : [{}]", info, t);
                }
            }
        }
    }

    /**
     * Detect plans reuse the task id their JobInfo already holds. Every other type gets a new long
     * id from DB.genLongId for T_SCH_TASK.
     */
    private String generateTaskId(ScheduleInfo info) {
        String taskId = "";
        if (info.getScheduleType() != ScheduleTypeNextEnums.Detect) {
            taskId = String.valueOf(DB.genLongId("T_SCH_TASK"));
        } else {
            taskId = info.getJobInfo().getTaskId();
        }
        return taskId;
    }

    /**
     * Removing through the caller's iterator keeps the caller's loop over the same list valid.
     * Other types stay in the bucket.
     */
    private void deleteDelayOrDetectSchedule(Iterator<ScheduleInfo> it, ScheduleInfo info) {
        switch (info.getScheduleType()) {
            case Delay:
            case Detect:
                it.remove();
                break;
        }
    }

    private void handleNoRepeatTask(Map<String, List<ScheduleInfo>> sub) {

    }

    /**
     * 补偿发送已到期的时间点
     *
     * @param timerPulse
     */
    private void pushBeforeJob(final TimerPulse timerPulse) throws InterruptedException {
        // Boolean.getBoolean is true only when the system property equals 'true', ignoring case.
        // Otherwise nothing is sent.
        Boolean allower = Boolean.getBoolean("schedule.server.beforesend");
        ScheduleInfo info = timerPulse.getInfo();
        if (!allower) {
            logger.debug("Schedule***{} 未开启补偿模式{}", info.getId(), allower);
            return;
        }
        // Drains every point that canRun reports as due, queuing the same pulse once per point
        // with lastExecuteTime set to that point. It stops at the first future point or when the
        // queue runs out.
        ZonedDateTime runtime = info.getPointOfTime().peek();
        while (runtime != null) {
            if (!canRun(runtime))
                break;
            ZonedDateTime po = info.getPointOfTime().poll();
            logger.debug("Schedule***{} 补偿发送:{}", info.getId(), po.toString());
            info.setLastExecuteTime(po);
            cherryPickQueue(timerPulse);
            runtime = info.getPointOfTime().peek();
        }
    }

    /**
     * 挑选空闲或任务最少的队列
     */
    private void cherryPickQueue(final TimerPulse timerPulse) throws InterruptedException {
        ScheduleInfo info = timerPulse.getInfo();
        //计算最优队列
        int size = scheduleVisitor.getServerQueues().size();
        // queueIndex starts at 0 and taskSize at Integer.MAX_VALUE, so the first non-empty queue
        // always becomes the first candidate.
        int queueIndex = 0;
        int taskSize = Integer.MAX_VALUE;
        // Takes the first empty queue, otherwise the smallest, and a tie keeps the lower index.
        // Sizes [3,1,0,2] pick index 2, and [3,1,1] pick index 1. At least one server queue must
        // exist.
        for (int i = 0; i < size; i++) {
            if (scheduleVisitor.getServerQueues().get(i).size() == 0) {
                queueIndex = i;
                break;
            } else {
                if (scheduleVisitor.getServerQueues().get(i).size() < taskSize) {
                    taskSize = scheduleVisitor.getServerQueues().get(i).size();
                    queueIndex = i;
                }
            }
        }
        scheduleVisitor.getServerQueues().get(queueIndex).put(timerPulse);
        logger.debug("Schedule***cherryPickQueue :{},scheduleId : {},jobNumber={},accountid={}", queueIndex, info.getId(), info.getJobInfo().getNumber(), info.getAccountId());
        SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Server", "pushLocalQueue", timerPulse);
    }

    private void pushJob(final TimerPulse timerPulse) throws InterruptedException {
        cherryPickQueue(timerPulse);
    }

    /**
     * 判断当前时间是否可运行
     *
     * @param theTime
     * @return
     */
    private boolean canRun(ZonedDateTime theTime) {
        // Both times are cut to whole seconds, so a point at 10:00:00.900 is already due at
        // 10:00:00.100. isAfter and isEqual compare instants, so differing zones do not matter.
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        ZonedDateTime mTime = theTime.truncatedTo(ChronoUnit.SECONDS);
        return now.isAfter(mTime) || now.isEqual(mTime);
    }

    /**
     * Reads the newest FDISPATCHTIME of this job and plan from t_sch_task and parses it in the
     * system zone. It returns null when no row exists or when the query or parse fails.
     */
    private ZonedDateTime queryLastExeTime(ScheduleInfo info) {
        String disTime = null;
        String sql = "SELECT  top 1 A.FDISPATCHTIME         FROM t_sch_task A         WHERE A.FJOBID = ? AND A.fscheduleid = ?         ORDER BY A.FDISPATCHTIME DESC";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FJOBID", Types.VARCHAR, info.getJobId());
        params[1] = new SqlParameter(":fscheduleid", Types.VARCHAR, info.getId());
        RequestContextUtils.createRequestContext(info.getTenantId(), info.getAccountId(), null);
        try {
            disTime = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {
                public String handle(ResultSet rs) throws Exception {
                    String dispatchTime = null;
                    if (rs.next()) {
                        dispatchTime = rs.getString("FDISPATCHTIME");
                    }
                    return dispatchTime;
                }
            });
            if (StringUtils.isNotBlank(disTime)) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
                if (StringUtils.isBlank(disTime))
                    return null;
                // Keeps the first 19 characters, the length of 'yyyy-MM-dd HH:mm:ss', so a
                // trailing fraction such as '.0' is cut off before parsing.
                disTime = disTime.length() >= 19 ? disTime.substring(0, 19) : disTime;
                return ZonedDateTime.parse(disTime, formatter);
            }
        } catch (Exception e) {
            logerr("Error:Schedule***queryLastExeTime error:", e);
            return null;
        }
        return null;
    }

    /**
     * 为计划追加生成时间点，刷新时先清除旧的时间点
     *
     * @param info
     */
    private void genSchedule(ScheduleInfo info, boolean isRefresh) {
        // Appends points up to a horizon instead of rebuilding, unless isRefresh is set.
        // TimeNextUtils.genScheduleEx receives the start and end computed here.
        logger.debug("Schedule***开始生成时间点，schId={}，jobId={}", info.getId(), info.getJobInfo().getId());
        ZonedDateTime lastExeTime = null;
        ZonedDateTime endTime = null;
        ZoneId zoneId = TimeNextUtils.getZoneId(info.getTimeZoneId());
        // The horizon is now in the plan's zone plus Schedule.monitor.generateNextTime hours
        // (default 6) plus one minute, so at 08:00 with the default it is 14:01. A non-numeric
        // property makes parseInt throw, and fireSchedule_Inner logs that per plan.
        endTime = ZonedDateTime.now(zoneId).plusHours(Integer.parseInt(System.getProperty("Schedule.monitor.generateNextTime", "6"))).plusMinutes(1);
        //如果时间点已经存在的话，取最后一个时间点
        if (info.getPointOfTime().size() == 0) {
            // With an empty queue, generation starts five seconds before the current whole second,
            // so 09:00:00.7 gives 08:59:55.
            lastExeTime = ZonedDateTime.now(zoneId).truncatedTo(ChronoUnit.SECONDS).minusSeconds(5);
            logger.debug("Schedule***获取当前时间为起始点:{},schId={},jobId={}",
                    lastExeTime.toString(), info.getId(), info.getJobInfo().getId());
        } else if (isRefresh) {
            //刷新的情况
            info.getPointOfTime().clear();
            // Refresh only applies when points exist, because an empty queue takes the first
            // branch. The queue is cleared and generation restarts from lastExecuteTime.
            lastExeTime = info.getLastExecuteTime();
        } else {
            // Takes the newest queued point by copying the queue to an array, then moves five
            // seconds past it.
            lastExeTime = info.getPointOfTime().toArray(new ZonedDateTime[0])[info.getPointOfTime().size() - 1];
            lastExeTime = lastExeTime.plusSeconds(5);
            logger.debug("Schedule***{}---获取当前计划挂载的最后一次时间点lastExeTime:{},pointOfTime.size={},schId={},jobId={}",
                    lastExeTime.toString(), info.getPointOfTime().size(), info.getId(), info.getJobInfo().getId());
        }
        TimeNextUtils.genScheduleEx(info, lastExeTime, endTime);

        logger.info("Schedule***{}---生成时间点后：pointOfTime.size={},lastExeTime:{},schId={},jobId={}", info.getPointOfTime().size(),
                lastExeTime == null ? "NULL" : lastExeTime.toString(), info.getId(), info.getJobInfo().getId());
    }

    /**
     * Runs only when Schedule.monitor.generateExpire is unset. It drops the head point while the
     * next one is already due, keeping the latest due point and everything after it. With points
     * 10:00, 10:05 and 10:10 at 10:07, it removes 10:00 and keeps 10:05 and 10:10.
     */
    private void handleExpirePointOfTime(ScheduleInfo info) {
        String expireProp = System.getProperty("Schedule.monitor.generateExpire");
        if (expireProp == null) {
            ZonedDateTime curtime = null;
            ZonedDateTime nexttime = null;
            while (info.getPointOfTime().size() > 1) {
                curtime = info.getPointOfTime().toArray(new ZonedDateTime[0])[0];
                nexttime = info.getPointOfTime().toArray(new ZonedDateTime[0])[1];
                if (canRun(nexttime)) {
                    info.getPointOfTime().remove(curtime);
                } else {
                    break;//跳出循环 只要保留下一个时间点
                }
            }
        }
    }

    /**
     * 判断当前时间是否可运行
     *
     * @param currentTime
     * @param info
     * @return
     */
    private boolean allowExecute(ZonedDateTime currentTime, ScheduleInfo info) {
        // With no last execute time, the first pass only records currentTime and returns false, so
        // the plan cannot fire before the next cycle.
        if (info.getLastExecuteTime() == null) {
            info.setLastExecuteTime(currentTime);
            return false;
        }

        // Peeks first, so a point that is not yet due stays queued.
        ZonedDateTime runtime = info.getPointOfTime().peek();
        if (runtime == null) {
            return false;
        }

        if (canRun(runtime)) {
            // A due point is polled and becomes lastExecuteTime, so each point fires at most once.
            ZonedDateTime po = info.getPointOfTime().poll();
            info.setLastExecuteTime(po);
            //统计-AllowFire
            ObservableModel model = new ObservableModel(info.getTenantId(), info.getAccountId(), "Server", "allowFire", info);
            ObservableLogHandler.collectData(model);
            return true;
        } else if (runtime.isAfter(currentTime)) {
            //统计-NoAllowFire
            ObservableModel model = new ObservableModel(info.getTenantId(), info.getAccountId(), "Server", "noAllowFire", info);
            ObservableLogHandler.collectData(model);
        } else {
            // A point that canRun rejects but that is not after currentTime is discarded as
            // expired, without firing.
            info.getPointOfTime().poll();
            //统计-TimeIsExpire
            ObservableModel model = new ObservableModel(info.getTenantId(), info.getAccountId(), "Server", "timeIsExpire", info);
            ObservableLogHandler.collectData(model);
        }

        return false;
    }

    /**
     * 触发指定任务
     *
     * @param schEnum
     */
    private void fireSchedule(ScheduleTypeNextEnums schEnum) throws InterruptedException {
        try {
            // Elapsed units are computed outside the lock, and only the bucket work runs under it.
            // Any Exception, InterruptedException included, is logged here, so one type's failure
            // does not stop the types after it.
            ZonedDateTime lastRunTime = timeIntervalMap.get(schEnum.name());
            ZonedDateTime currentTime = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            Long between = fireScheduleCalcInterval(schEnum, lastRunTime, currentTime);
            // Change messages alter the buckets on pool threads under the same lock.
            synchronized (scheduleVisitor) {
                fireSchedule_Inner(schEnum, between, currentTime);
            }
        } catch (Exception e) {
            logerr("Error:Schedule:{}", schEnum.name(), e);
        }
    }

    /**
     * Counts whole units on the type's own scale between the baseline and now: seconds for
     * Seconds, Delay, Detect and Other, and minutes through years for the rest. NoRepeat gets -1.
     * Hours from 09:59:59 to 11:00:00 gives 1, because only whole units count.
     */
    private Long fireScheduleCalcInterval(ScheduleTypeNextEnums schEnum, ZonedDateTime lastRunTime, ZonedDateTime currentTime) {
        Long between = 0L;
        switch (schEnum) {
            case Seconds:
            case Delay:
            case Detect:
            case Other:
                between = ChronoUnit.SECONDS.between(lastRunTime, currentTime);
                break;
            case Minutes:
                between = ChronoUnit.MINUTES.between(lastRunTime, currentTime);
                break;
            case Hours:
                between = ChronoUnit.HOURS.between(lastRunTime, currentTime);
                break;
            case Days:
                between = ChronoUnit.DAYS.between(lastRunTime, currentTime);
                break;
            case Weeks:
                between = ChronoUnit.WEEKS.between(lastRunTime, currentTime);
                break;
            case Months:
                between = ChronoUnit.MONTHS.between(lastRunTime, currentTime);
                break;
            case Years:
                between = ChronoUnit.YEARS.between(lastRunTime, currentTime);
                break;
            default:
                between = -1L;
        }
        return between;
    }

    /**
     * Each pass of the loop binds the captured context, runs one cycle unless stopped, and sleeps
     * for the rest of the 15-second slot. A failing cycle is logged and the loop continues. Only a
     * stop or an interrupt during sleep ends the loop, and either way isRunning is cleared.
     */
    @Override
    public void run() {
        try {
            logger.info("Schedule***oneCycle break!0");
            // Captured once from the thread that calls run(), and bound again at the start of
            // every cycle.
            RequestContext rc = RequestContext.get();
            long begintime;
            while (true) {
                begintime = System.currentTimeMillis();
                try {
                    // start and end wrap each cycle, and end sits in finally so it runs even when
                    // oneCycle throws.
                    ThreadLifeCycleManager.start();
                    RequestContextThreadBinder.bind(rc);

                    if (!isStop) {
                        logger.info("Schedule***oneCycle break!1");
                        oneCycle();
                    } else {
                        logger.info("Schedule***oneCycle break!");
                        break;
                    }
                } catch (Throwable exp) {
                    logerr("Error:Schedule***oneCycle error!", exp);
                } finally {
                    ThreadLifeCycleManager.end();
                }

                // The slot is 15 × 1000 = 15000 ms. A 4000 ms cycle sleeps 11000 ms, while a 16000
                // ms cycle gives a negative value and the next cycle starts at once.
                long INTERVAL_MS = timeInterval * 1000;
                long sleeptimes = INTERVAL_MS - (System.currentTimeMillis() - begintime);
                logger.info("Schedule***ScheduleNextMonitor监控线程触发成功!，sleeptimes:{}", sleeptimes);
                if (sleeptimes > 0) {
                    try {
                        Thread.sleep(sleeptimes);
                    } catch (InterruptedException e) {
                        logerr("Error:Schedule***Thread.sleep error", e);
                        // Restores the interrupt flag before leaving the loop, so code above run()
                        // can still see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } finally {
            // isRunning is static, so clearing it here makes the next first cycle, in any
            // instance, reseed the baselines and rescan every account.
            isRunning.set(false);
            logger.info("Schedule***ScheduleNextMonitor finish.");
        }

    }

    private void logerr(String errStr, Throwable exp) {
        logger.error(errStr, exp);
    }

    private void logerr(String message, Object... args) {
        logger.error(message, args);
    }

    public static void main(String[] args) {

    }

    /**
     * Add is handled exactly like an update: remove the plan, reload it from the database, and
     * register it.
     */
    public void afterAddSchedule(String id) {
        afterUpdateSchedule(id);
    }

    /**
     * Removal and each registration take the lock separately, so a firing pass can run in between.
     * If the plan or its job is no longer enabled, the reload returns nothing and the plan stays
     * removed.
     */
    public void afterUpdateSchedule(String scheduleId) {
        afterDeleteSchedule(scheduleId);
        logger.info("Schedule***afterUpdateSchedule1 delete schedule:{}", scheduleId);
        List<ScheduleInfo> genScheduleInfos = genScheduleInfos(scheduleId);
        for (ScheduleInfo scheduleInfo : genScheduleInfos) {
            registerSchedule(scheduleInfo);
        }
    }

    public void afterUpdateSchedule(String scheduleId, List<String> jobIds) {
        afterDeleteSchedule(scheduleId);
        logger.info("Schedule***afterUpdateSchedule2 delete schedule:{}", scheduleId);
        List<ScheduleInfo> genScheduleInfos = genScheduleInfos(scheduleId);
        for (ScheduleInfo scheduleInfo : genScheduleInfos) {
            registerSchedule(scheduleInfo);
        }
    }

    /**
     * Removes the plan for every job under the lock. Any Throwable is logged rather than thrown.
     */
    public void afterDeleteSchedule(String scheduleId) {
        try {
            synchronized (scheduleVisitor) {
                innerRemove(scheduleId);
            }
        } catch (Throwable t) {
            logerr("ERROR Schedule***afterDeleteSchedule error!", t);
        }
    }

    /**
     * A null job id makes innerRemoveDetail remove every job's registration of the plan.
     */
    private void innerRemove(String scheduleId) {
        innerRemove(scheduleId, null);
    }

    /**
     * Searches the Months, Hours, Minutes, Other, Days, Weeks, Years and NoRepeat buckets, which
     * are the types that getScheduleType produces for loaded rows.
     */
    private void innerRemove(String scheduleId, String jobId) {
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Months.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Hours.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Minutes.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Other.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Days.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Weeks.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.Years.name()));
        innerRemoveDetail(scheduleId, jobId, scheduleVisitor.getSchedules().get(ScheduleTypeNextEnums.NoRepeat.name()));
    }

    private void innerRemoveDetail(String scheduleId, Map<String, List<ScheduleInfo>> sub) {
        innerRemoveDetail(scheduleId, null, sub);
    }

    /**
     * Matches plans of the current RequestContext's tenant and account, comparing plan ids
     * case-insensitively and, when a job id is given, job ids exactly. The list size is read
     * before removal: a list of one loses its element and its plan key, while removing A from [A,
     * B] keeps the key.
     */
    private void innerRemoveDetail(String scheduleId, String jobId, Map<String, List<ScheduleInfo>> sub) {
        ScheduleInfo removeInfo = null;
        if (sub == null) {
            return;
        }
        // Requires a bound RequestContext. Plans of other accounts that share the id are left
        // alone.
        RequestContext rc = RequestContext.get();
        for (Iterator<Map.Entry<String, List<ScheduleInfo>>> entryIterator = sub.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<String, List<ScheduleInfo>> entry = entryIterator.next();
            List<ScheduleInfo> scheduleInfos = entry.getValue();
            for (Iterator<ScheduleInfo> it = entry.getValue().iterator(); it.hasNext(); ) {
                removeInfo = it.next();
                if (StringUtils.equals(rc.getAccountId(), removeInfo.getAccountId()) && StringUtils.equals(rc.getTenantId(), removeInfo.getTenantId())) {
                    if (removeInfo.getId().equalsIgnoreCase(scheduleId)) {
                        if (StringUtils.isNotEmpty(jobId)) {
                            if (scheduleInfos.size() == 1) {
                                if (jobId.equals(removeInfo.getJobId())) {
                                    logger.info("Schedule***innerRemoveDetail1:{},{},{}", removeInfo.getId(), removeInfo.getJobId(), removeInfo.getPlan());
                                    it.remove();
                                    entryIterator.remove();
                                }
                            } else {
                                if (jobId.equals(removeInfo.getJobId())) {
                                    logger.info("Schedule***innerRemoveDetail2:{},{},{}", removeInfo.getId(), removeInfo.getJobId(), removeInfo.getPlan());
                                    it.remove();
                                }
                            }
                        } else {
                            if (scheduleInfos.size() == 1) {
                                logger.info("Schedule***innerRemoveDetail1:{},{}", removeInfo.getId(), removeInfo.getPlan());
                                it.remove();
                                entryIterator.remove();
                            } else {
                                logger.info("Schedule***innerRemoveDetail2:{},{}", removeInfo.getId(), removeInfo.getPlan());
                                it.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the enabled state through the DAO first, so the reload in afterUpdateSchedule, which
     * selects only enabled rows, can find the plan.
     */
    public void enableSchedule(String scheduleId) {
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.enableSchedule(scheduleId);

        //从头构造SCHEDULE
        afterUpdateSchedule(scheduleId);
    }

    public void disableSchedule(String scheduleId) {
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.disableSchedule(scheduleId);
        //因为任务不变，所以不用驱动任务层，这里清除调度层即可
        afterDeleteSchedule(scheduleId);
    }

    /**
     * A blank id is ignored. Otherwise the job is enabled in the database and all of its plans are
     * rebuilt.
     */
    public void enableJob(String jobId) {
        if (StringUtils.isNotBlank(jobId)) {
            enableJob(jobId, true);
        } else {
            return;
        }
    }

    /**
     * Passing false for writeDb would refresh memory only, but the callers in this class always
     * pass true.
     */
    private void enableJob(String jobId, boolean writeDb) {
        if (writeDb) {
            JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
            jobDao.enableJob(jobId);
        }
        afterUpdateJob(jobId);
    }

    /**
     * A blank id is ignored. Otherwise the database update is followed by removal of every plan of
     * the job from memory.
     */
    public void disableJob(String jobId) {
        if (StringUtils.isNotBlank(jobId)) {
            disableJob(jobId, true);
        } else {
            return;
        }
    }

    private void disableJob(String jobId, boolean writeDb) {
        if (writeDb) {
            JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
            jobDao.disableJob(jobId);
        }
        afterDeleteJob(jobId);
    }

    private void batchUpdateJobs(List<String> jobIds) {
        for (String jobId : jobIds) {
            afterUpdateJob(jobId);
        }
    }

    /**
     * Rebuilds each job's plans in list order. An exception from one job propagates and stops the
     * jobs after it.
     */
    public void batchUpdateJob(List<String> jobIds) {
        for (String jobId : jobIds) {
            afterUpdateJob(jobId);
        }
    }

    /**
     * Looks up the job's plans in the database and rebuilds each one. No ids means there is
     * nothing to do.
     */
    public void afterUpdateJob(String jobId) {
        List<String> ids = getScheduleIdByJob(jobId);
        if (ids == null || ids.isEmpty())
            return;
        for (String scheduleId : ids) {
            afterUpdateSchedule(scheduleId);
        }
    }

    /**
     * Removes only this job's registrations of each plan. The lock is taken once per plan, so a
     * firing pass can run between removals.
     */
    public void afterDeleteJob(String jobId) {
        List<String> ids = getScheduleIdByJob(jobId);
        if (ids == null || ids.isEmpty())
            return;
        for (String scheduleId : ids) {
            synchronized (scheduleVisitor) {
                innerRemove(scheduleId, jobId);
            }
        }
    }

    /**
     * First looks for plans whose entry rows name this job, using the job id as FJOBNUMBER the
     * same way the scan query does. Only when none are found does it fall back to plans whose own
     * FJOBID is the job.
     */
    private List<String> getScheduleIdByJob(String jobId) {
        List<String> scheduleIds = getScheduleIdByEntry(jobId);
        if (scheduleIds.size() > 0)
            return scheduleIds;
        String strSQL = "SELECT FID FROM T_SCH_SCHEDULE WHERE FJOBID= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
        return DB.query(Sch_Route, strSQL, params, new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> ids = new ArrayList<>(10);
                while (rs.next()) {
                    ids.add(rs.getString("fid"));
                }
                return ids;
            }
        });
    }

    /**
     * The filter on t2 drops rows that the left join left without an entry, so only plans with a
     * matching entry row are returned.
     */
    private List<String> getScheduleIdByEntry(String jobId) {
        String strSQL = "SELECT t1.FID FROM T_SCH_SCHEDULE t1 LEFT JOIN T_SCH_SCHEDULE_ENTRY t2 ON t1.FID = t2.FID WHERE t2.FJOBNUMBER = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FJOBNUMBER", Types.VARCHAR, jobId);
        return DB.query(Sch_Route, strSQL, params, new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> ids = new ArrayList<>(10);
                while (rs.next()) {
                    ids.add(rs.getString("fid"));
                }
                return ids;
            }
        });
    }

    /**
     * 禁用任务，并移除其指定的调度计划
     *
     * @param jobId
     */
    private void afterDisableJobWithScheduleIds(String jobId, List<String> scheduleIds) {
        // A blank job id does nothing, not even the database update.
        if (StringUtils.isBlank(jobId)) {
            return;
        } else {
            JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
            jobDao.disableJob(jobId);
            afterDeleteJobWithScheduleIds(jobId, scheduleIds);
        }
    }

    /**
     * Removes the given plans' registrations for this job one plan at a time, each under its own
     * lock hold. A blank job id does nothing. registerSchedule relies on this to clear a plan's
     * old entry.
     */
    private void afterDeleteJobWithScheduleIds(String jobId, List<String> scheduleIds) {
        if (StringUtils.isBlank(jobId)) {
            return;
        } else {
            for (String scheduleId : scheduleIds) {
                synchronized (scheduleVisitor) {
                    innerRemove(scheduleId, jobId);
                }
            }
        }
    }

    /**
     * Job中的FRUNBYORGID 需要从数据库中检索
     *
     * @param info
     */
    private void fillOrgId(ScheduleInfo info) {
        // Keeps a non-zero run-by org. Otherwise it tries the user's default org in basedata, then
        // the first permission row on the permission route, and stores 0 if both are absent. A
        // query error is logged and treated as not found.
        JobInfo jobInfo = info.getJobInfo();
        if (jobInfo.getRunByOrgId() != 0) {
            return;
        }
        long orgId = 0;
        String sql = "";
        SqlParameter[] params = new SqlParameter[1];
        // The same single parameter, the run-by user id, is bound for both queries.
        params[0] = new SqlParameter(":FUSERID", Types.BIGINT, jobInfo.getRunByUserId());
        try {
            sql = "select FORGID from T_BAS_USERDEFAULTORG where FUSERID = ?";
            orgId = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Long>() {
                public Long handle(ResultSet rs) throws Exception {
                    Long orgId = 0L;
                    if (rs.next()) {
                        orgId = rs.getLong("FORGID");
                    }
                    return orgId;
                }
            });
        } catch (Exception e) {
            String error = String.format("AppName: %1$s,"
                            + "InstanceId: %2$s,"
                            + "scheduleId: %3$s ,"
                            + "errorInfo: %4$s",
                    new Object[]{Instance.getAppName(), Instance.getInstanceId(), info.getId(), e.getMessage()});
            logerr("Error:Schedule***jobprocessor error:" + error, e);
        }

        if (orgId != 0) {
            info.getJobInfo().setRunByOrgId(orgId);
            return;
        }
        try {
            sql = "select  FORGID from T_PERM_USERPERM where FUSERID = ?";
            orgId = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Long>() {
                public Long handle(ResultSet rs) throws Exception {
                    Long orgId = 0L;
                    if (rs.next()) {
                        orgId = rs.getLong("FORGID");
                    }
                    return orgId;
                }
            });
        } catch (Exception e) {
            String error = String.format("AppName: %1$s,"
                            + "InstanceId: %2$s,"
                            + "scheduleId: %3$s ,"
                            + "errorInfo: %4$s",
                    new Object[]{Instance.getAppName(), Instance.getInstanceId(), info.getId(), e.getMessage()});
            logerr("Error:Schedule***jobprocessor error:" + error, e);
        }

        info.getJobInfo().setRunByOrgId(orgId);
    }


    /**
     * Loads enabled plans for the RequestContext's tenant and account: all of them when scheduleId
     * is blank, otherwise just that plan. A failed query yields an empty list.
     */
    private List<ScheduleInfo> genScheduleInfos(String scheduleId) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        initCloudMapping();
        // 当前时间之前delayTime的排程执行
        Calendar crEndtime = Calendar.getInstance();
        // Rows are kept only if their end time is at or after now shifted by
        // ZkConfig.getDelay4ScheduleGenerate() minutes.
        crEndtime.add(Calendar.MINUTE, ZkConfig.getDelay4ScheduleGenerate());
        Calendar crStarttime = Calendar.getInstance();
        crStarttime.add(Calendar.MINUTE, ZkConfig.getInterval4ScheduleGenerate() + 1);

        StringBuilder sqlSb = new StringBuilder();
        // The time-zone and plugin-type columns are probed first, so the same code runs against
        // schemas that lack them. toInfo reads those columns only when they are present.
        boolean existTimeZone = DB.existColumn(DBRoute.of("sys"), "t_sch_schedule", "ftimezoneid");
        boolean existPluginType = DB.existColumn(DBRoute.of("sys"), "t_sch_taskdefine", "fplugintype");

        if (existTimeZone) {
            sqlSb.append("select  j1.fjobid as ftaskjobid, j1.fid,j1.fstarttime,j1.fendtime,j1.fplan,j1.frepeatmode" +
                    ",j1.fcyclenum,j1.fjobid,j1.fsfailnotify,j1.fssuccessnotify" +
                    ",j1.fsnotifytype,j1.fsmsgcontent,j1.fmsgreceiver,j1.fschprincipal,j1.fstimeout" +
                    ",j1.ftimezoneid" +
                    ",t3.fjobtype,t3.ftaskclassname,t3.frunbyuserid,t3.fparams" +
                    ",t3.fnumber,t3.frunbyorgid,t3.frunbylang" +
                    ",t3.fconcurrent,t3.fstatus,t3.fstrategy,t3.frunmode,t3.fretrytime,t3.ftimeout,t3.fcanstop,t3.ftasktrace,")
                    .append("t3n.fjobprincipal,t3n.ffailnotify,t3n.fsuccessnotify,t3n.fmsgcontent,t3n.fnotifytype,t3n.fcaption,t3n.fovertime,t3n.fjobmsgreceiver,")
                    .append("t4.fappid,t4.fclassname,t4.fclassname as ftaskclass");
            if (existPluginType) {
                sqlSb.append(",t4.fplugintype,t4.fksscriptid");
            }
            // The inner select gives one row per schedule entry and uses the entry's job number as
            // the job id. It falls back to the schedule's FJOBID when that number is null, empty
            // or a single space, so a plan with several entries becomes several ScheduleInfos
            // sharing one plan id.
            sqlSb.append(" from ")
                    .append("(select case when t2.fjobnumber is null  then  t1.fjobid when t2.fjobnumber = '' then t1.fjobid when t2.fjobnumber = ' ' then t1.fjobid else t2.fjobnumber end as fjobid,t1.fid,t1.fstarttime,t1.fendtime,t1.fplan,t1.ftimezoneid,t1.frepeatmode,t1.fcyclenum,t1.fhost,t1.fstatus,t1n.fsfailnotify,t1n.fssuccessnotify,t1n.fsnotifytype,t1n.fmsgreceiver,t1n.fsmsgcontent,t1n.fschprincipal,t1n.fstimeout from t_sch_schedule as t1 left outer join t_sch_schedule_n as t1n on t1.fid = t1n.fid left join t_sch_schedule_entry t2 on t1.fid = t2.fid) as j1 ")
                    .append("left join t_sch_job t3 on j1.fjobid = t3.fid ")
                    .append("left outer join t_sch_job_n as t3n on t3.fid = t3n.fid ")
                    .append("left outer join t_sch_taskdefine as t4 on t4.fid = t3.ftaskdefineid ")
                    .append("where  j1.fendtime >= ? ").append("and j1.fstatus = '1' and t3.fstatus = '1' ");
        } else {
            sqlSb.append("select  j1.fjobid as ftaskjobid, j1.fid,j1.fstarttime,j1.fendtime,j1.fplan,j1.frepeatmode" +
                    ",j1.fcyclenum,j1.fjobid,j1.fsfailnotify,j1.fssuccessnotify" +
                    ",j1.fsnotifytype,j1.fsmsgcontent,j1.fmsgreceiver,j1.fschprincipal,j1.fstimeout,")
                    .append("t3.fjobtype,t3.ftaskclassname,t3.frunbyuserid,t3.fparams" +
                            ",t3.fnumber,t3.frunbyorgid,t3.frunbylang" +
                            ",t3.fconcurrent,t3.fstatus,t3.fstrategy,t3.frunmode,t3.fretrytime,t3.ftimeout,t3.fcanstop,t3.ftasktrace,")
                    .append("t3n.fjobprincipal,t3n.ffailnotify,t3n.fsuccessnotify,t3n.fmsgcontent,t3n.fnotifytype,t3n.fcaption,t3n.fovertime,t3n.fjobmsgreceiver,")
                    .append("t4.fappid,t4.fclassname,t4.fclassname as ftaskclass")
                    .append(" from ")
                    .append("(select case when t2.fjobnumber is null  then  t1.fjobid when t2.fjobnumber = '' then t1.fjobid when t2.fjobnumber = ' ' then t1.fjobid else t2.fjobnumber end as fjobid,t1.fid,t1.fstarttime,t1.fendtime,t1.fplan,t1.frepeatmode,t1.fcyclenum,t1.fhost,t1.fstatus,t1n.fsfailnotify,t1n.fssuccessnotify,t1n.fsnotifytype,t1n.fmsgreceiver,t1n.fsmsgcontent,t1n.fschprincipal,t1n.fstimeout from t_sch_schedule as t1 left outer join t_sch_schedule_n as t1n on t1.fid = t1n.fid left join t_sch_schedule_entry t2 on t1.fid = t2.fid) as j1 ")
                    .append("left join t_sch_job t3 on j1.fjobid = t3.fid ")
                    .append("left outer join t_sch_job_n as t3n on t3.fid = t3n.fid ")
                    .append("left outer join t_sch_taskdefine as t4 on t4.fid = t3.ftaskdefineid ")
                    .append("where  j1.fendtime >= ? ").append("and j1.fstatus = '1' and t3.fstatus = '1' ");
        }

        // Bind order must follow placeholder order: end time, then host in Dev mode, then plan id,
        // then any disabled app codes.
        List<SqlParameter> params = new ArrayList<>(6);
        boolean isGenById = StringUtils.isNotBlank(scheduleId);
        params.add(new SqlParameter(":fendtime", Types.TIMESTAMP, new Timestamp(crEndtime.getTimeInMillis())));
        // In Dev mode, only plans whose FHOST equals this machine's IP address are loaded.
        if (ZkConfig.getRunMode() == AbstractService.RunMode.Dev) {
            String ipAddress = AbstractService.getHostIpAddress();
            params.add(new SqlParameter(":fhost", Types.VARCHAR, ipAddress));
            sqlSb.append(" and j1.fhost = ? ");
            if (isGenById){
                sqlSb.append(" and j1.fid = ? ");
                params.add(new SqlParameter(":fid", Types.VARCHAR, scheduleId));
            }
        } else {
            if (isGenById){
                sqlSb.append(" and j1.fid = ? ");
                params.add(new SqlParameter(":fid", Types.VARCHAR, scheduleId));
            }
        }
        
        // For a full scan, the account's disabled apps are filtered out in SQL; a job with no task
        // definition has no app and is kept. For a single-plan load, they are filtered while the
        // rows are read, using the aspect's current list.
        if (!isGenById){
            // Null when no set was registered for this account, in which case no filter is added.
            Set<String> disabledAppNums = getDisabledAppNumMap();
            if (disabledAppNums!=null && !disabledAppNums.isEmpty()) {
                sqlSb.append(" and (t4.fappid is null or t4.fappid not in (");
                for(String appNum : disabledAppNums) {
                    if (StringUtils.isEmpty(appNum))
                        continue;
                    sqlSb.append(" ?,");
                    params.add(new SqlParameter(":appid", Types.VARCHAR, appNum));
                }
                // Removes the comma after the last placeholder, the same way the purge query in
                // scanPlan does.
                sqlSb.deleteCharAt(sqlSb.length() - 1);
                sqlSb.append( " )) ");
                logger.info("Schedule***master genScheduleInfos, and disabledAppNums is {}", disabledAppNums);
            }
        }
        List<ScheduleInfo> listData = new ArrayList<>();
        // listData starts as an empty list, so when the query fails and the error is logged below,
        // the caller receives that empty list.
        try(TraceSpan tracer = Tracer.create("scheduleMonitor", "onecycle for :" + tenantId)){
            listData = DB.query(DBRoute.of("sys"), sqlSb.toString(), params.toArray(new SqlParameter[0]),rs -> {
                List<ScheduleInfo> listData1 = new ArrayList<>(10);
                Set<String> disabledApp = null;
                if (isGenById) {
                	disabledApp = monitorAspect.getDisabledAppNum();
            		if (disabledApp!=null && !disabledApp.isEmpty()){
            			logger.info("Schedule***master genScheduleInfos, and disabledApp is {}", disabledApp);
            		}
                }
                while (rs.next()) {
                	ScheduleInfo info = toInfo(rs, tenantId, accountId, existTimeZone, existPluginType);
                	if(disabledApp!=null && disabledApp.contains(info.getJobInfo().getAppId()))
                		continue;
                    listData1.add(info);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Schedule***master,jobNumber={}:genScheduleInfos info : {}", info.getJobInfo().getNumber(), info);
                    }
                }
                return listData1;
            });
        }catch (Exception e){
            logerr("Error:Schedule***An error has occurred while background transaction scanning account：{}", accountId, e);
        }
        // Set back to null so the next call reloads the app-to-cloud map.
        cloudMapping = null;
        return listData;
    }

    /**
     * Skips the query when a map is already loaded, and runs it outside any transaction through
     * TX.notSupported. A later row overwrites an earlier one with the same app id.
     */
    private void initCloudMapping() {
        if (cloudMapping != null) {
            return;
        }
        String sql = "select fappid,fcloudid from t_meta_appruntime";
        try (TXHandle handle = TX.notSupported()) {
            cloudMapping = DB.query(DBRoute.meta, sql, null, rs -> {
                Map<String, String> map = new HashMap<>(16);
                while (rs.next()) {
                    String cloudId = rs.getString("fcloudid");
                    String appnum = rs.getString("fappid");
                    map.put(appnum, cloudId);
                }
                return map;
            });
        }
    }

    /**
     * Maps the stored repeat-mode code to a bucket type. Unknown codes, like 'n', become NoRepeat,
     * and no code yields Seconds, Delay or Detect.
     */
    private ScheduleTypeNextEnums getScheduleType(String type) {
        switch (type) {
            case "m":
                return ScheduleTypeNextEnums.Months;
            case "h":
                return ScheduleTypeNextEnums.Hours;
            case "mi":
                return ScheduleTypeNextEnums.Minutes;
            case "def":
                return ScheduleTypeNextEnums.Other;
            case "d":
                return ScheduleTypeNextEnums.Days;
            case "w":
                return ScheduleTypeNextEnums.Weeks;
            case "y":
                return ScheduleTypeNextEnums.Years;
            case "n":
                return ScheduleTypeNextEnums.NoRepeat;
            default:
                return ScheduleTypeNextEnums.NoRepeat;
        }
    }

    /**
     * 将结果集当前行转换为调度计划
     */
    private ScheduleInfo toInfo(final ResultSet rs, String tenantId, String accountId, boolean existTimeZone, boolean existPluginType) throws SQLException {
        // Builds one plan and its JobInfo from the current row. Tenant and account come from the
        // caller, not the row. Start and end times are expected to be non-null.
        ScheduleInfo info = new ScheduleInfo();
        String fid = rs.getString("fid");
        info.setId(fid);
        info.setScheduleType(getScheduleType(rs.getString("frepeatmode")));
        info.setRepeatNum(rs.getInt("fcyclenum"));
        Timestamp startTime = rs.getTimestamp("fstarttime");
        info.setStartTime(startTime.getTime());
        info.setEndTime(rs.getTimestamp("fendtime").getTime());
        info.setPlan(rs.getString("fplan"));
        JobInfo jobInfo = new JobInfo();
        // The task definition's class name takes priority, and the job's own ftaskclassname is
        // used only when it is blank.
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
        jobInfo.setJobPrincipal(rs.getLong(FJOBPRINCIPAL));
        jobInfo.setCaption(rs.getString(FCAPTION));
        jobInfo.setJobMsgReceiver(rs.getLong(FJOBMSGRECEIVER));
        jobInfo.setOverTime(rs.getBoolean(FOVERTIME));
        jobInfo.setMsgContent(rs.getString(FMSGCONTENT));
        // Only the string '1' means concurrent. Null or any other value means not concurrent.
        jobInfo.setRunConcurrently("1".equals(rs.getString(FCONCURRENT)));
        String jobTypeStr = rs.getString(FJOB_TYPE);
        setJobType(jobInfo, jobTypeStr);
        String routeMode = rs.getString(FRUNMODE);
        jobInfo.setTimeout(rs.getInt("ftimeout"));
        jobInfo.setRetryTime(rs.getInt("fretrytime"));
        jobInfo.setCanStop(rs.getBoolean("fcanstop"));
        setRouteMode(jobInfo, routeMode);
        jobInfo.setRunByUserId(rs.getLong(FRUN_BY_USERID));
        // Copied even when it is 0, which fillOrgId treats as unset.
        jobInfo.setRunByOrgId(rs.getLong("frunbyorgid"));
        String runByLang = rs.getString("frunbylang");
        if (StringUtils.isNotBlank(runByLang)) {
            jobInfo.setRunByLang(Lang.from(runByLang));
        }
        jobInfo.setNumber(rs.getString(FNUMBER));
        String fparams = rs.getString(FPARAMS);
        setParams(jobInfo, fparams);
        jobInfo.setStrategy(rs.getString(FSTRATEGY));
        jobInfo.setTaskTrace(rs.getBoolean("ftasktrace"));
        String feappid = rs.getString(FAPPID);
        setAppId(jobInfo, feappid);
        jobInfo.setScheduleId(info.getId());
        // Schedule-level notification settings come from the t_sch_schedule_n columns, kept apart
        // from the job-level settings above.
        ScheduleMsgInfo smi = new ScheduleMsgInfo();
		smi.setFailNotify(rs.getBoolean("fsfailnotify"));
		smi.setSuccessNotify(rs.getBoolean("fssuccessnotify"));
		smi.setNotifyType(rs.getString("fsnotifytype"));
		smi.setMsgreceiver(rs.getLong("fmsgreceiver"));
		smi.setMsgContent(rs.getString("fsmsgcontent"));
		smi.setSchPrincipal(rs.getLong("fschprincipal"));
		smi.setTimeOut(rs.getBoolean("fstimeout"));
        jobInfo.setScheduleMsgInfo(smi);
        info.setJobInfo(jobInfo);
        info.setJobId(jobInfo.getId());
        info.setTenantId(tenantId);
        info.setAccountId(accountId);
        // Left unset when the column does not exist, and genSchedule passes whatever ScheduleInfo
        // holds to TimeNextUtils.getZoneId.
        if (existTimeZone) {
            info.setTimeZoneId(rs.getLong("ftimezoneid"));
        }
        if (existPluginType) {
            // A blank plugin type leaves the JobInfo's plugin type as it was. The script id is
            // copied either way.
            String pluginValue = rs.getString("fplugintype");
            if (StringUtils.isNotBlank(pluginValue)) {
                PluginType pluginType = PluginType.getPluginType(pluginValue);
                jobInfo.setPluginType(pluginType);
            }
            jobInfo.setKsScriptId(rs.getString("fksscriptid"));
        }
        return info;
    }

    /**
     * Null or 'BIZ' gives BIZ, 'WORKFLOW' and 'REALTIME' match case-insensitively, and any other
     * value leaves the job type unset.
     */
    private void setJobType(JobInfo jobInfo, String jobTypeStr) {
        if (jobTypeStr == null || jobTypeStr.equalsIgnoreCase("BIZ")) {
            jobInfo.setJobType(JobType.BIZ);
        } else {
            if (jobTypeStr.equalsIgnoreCase("WORKFLOW")) {
                jobInfo.setJobType(JobType.WORKFLOW);
            } else if (jobTypeStr.equalsIgnoreCase("REALTIME")) {
                jobInfo.setJobType(JobType.REALTIME);
            }
        }
    }

    /**
     * Null or '0' gives RAMDOM, '1' gives SHARDINGBROADCAST and '2' gives SHARDINGTASK. Any other
     * value leaves the route mode unset.
     */
    private void setRouteMode(JobInfo jobInfo, String routeMode) {
        if (routeMode == null || routeMode.equalsIgnoreCase("0")) {
            jobInfo.setRouteMode(RouteMode.RAMDOM);
        } else {
            if (routeMode.equalsIgnoreCase("1")) {
                jobInfo.setRouteMode(RouteMode.SHARDINGBROADCAST);
            } else if (routeMode.equalsIgnoreCase("2")) {
                jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
            }
        }
    }

    /**
     * Blank params are skipped. Malformed JSON is logged and leaves params unset, so the plan
     * still loads.
     */
    private void setParams(JobInfo jobInfo, String fparams) {
        if (fparams != null && fparams.trim().length() > 0) {
            try {
                Map<String, Object> params = SerializationUtils.fromJsonString(fparams, Map.class);
                jobInfo.setParams(params);
            } catch (Exception exp) {
                logger.info("Schedule***Job parameter error,jobId:{},errorMsg:{}", jobInfo.getId(), exp.getMessage());
            }
        }
    }

    private void setAppId(JobInfo jobInfo, String appNum) {
        jobInfo.setAppId(appNum);
    }

    @SuppressWarnings("unused")
    private String getCloudIdByAppNum(String appNum) {
        if (cloudMapping == null) {
            cloudMapping = getCloudMapping();
        }
        return cloudMapping.get(appNum);
    }

    @SuppressWarnings("unused")
    private Map<String, String> getCloudMapping() {
        if (cloudMapping == null) {
            initCloudMapping();
        }
        return cloudMapping;
    }

    public synchronized boolean isStoped() {
        return isStop;
    }

    /**
     * Clears isRunning first, closes both caches, and sets isStop last. The loop sees the flag at
     * its next cycle and scanPlan at its next plan. A close failure is logged and the flag is
     * still set.
     */
    public synchronized void stop() {
        logger.info("Schedule***stop");
        isRunning.set(false);
        try {
            if (scheduleChangeListener != null) {
                scheduleChangeListener.close();
            }
            if (jobChangeListener != null) {
                jobChangeListener.close();
            }
        } catch (IOException e) {
            logerr("Error:Schedule***stop error!", e);
        }

        isStop = true;
    }

    /**
     * 获取当前账套禁用的应用编码
     */
	private Set<String> getDisabledAppNumMap() {
		// Returns null for an account that never registered a set.
		return disabledAppNumMap.get(RequestContext.get().getAccountId());
	}

	/**
	 * 注册禁用应用编码
	 * 
	 * @param disableApps
	 */
	void registerDisableApps(Set<String> disableApps) {
		// Overwrites the account's previous entry with the caller's set itself. The map is
		// concurrent because this runs inside the block handed to ThreadPools, while scans read
		// it.
		disabledAppNumMap.put(RequestContext.get().getAccountId(), disableApps);
	}

    /**
     * Drops every plan of the account from all buckets, under the visitor lock.
     */
    public void deletePlan(Account account) {
        synchronized (scheduleVisitor) {
            innerRemove(account);
        }
    }

    /**
     * Matches on the given Account's tenant and account rather than on the RequestContext, and
     * walks every bucket. Lists that end up empty and their plan keys stay in place.
     */
    private void innerRemove(Account account) {
        logger.info("Schedule***Remove account:{}", account);
        for (Map<String, List<ScheduleInfo>> scheduleMap : scheduleVisitor.getSchedules().values()) {
            if (scheduleMap == null) {
                continue;
            }
            for (List<ScheduleInfo> schedules : scheduleMap.values()) {
                if (schedules == null) {
                    continue;
                }
                for (Iterator<ScheduleInfo> it = schedules.iterator(); it.hasNext(); ) {
                    ScheduleInfo scheduleInfo = it.next();
                    if (StringUtils.equals(account.getAccountId(), scheduleInfo.getAccountId()) && StringUtils.equals(account.getTenantId(), scheduleInfo.getTenantId())) {
                        it.remove();
                    }
                }
            }
        }
    }


}
