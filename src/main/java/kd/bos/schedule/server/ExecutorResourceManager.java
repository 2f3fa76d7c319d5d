/*
 * Keeps this node's view of the executor servers registered under the ZooKeeper executor path,
 * using a Curator PathChildrenCache whose listener rebuilds the view on each child added or
 * removed event, but only while ScheduleService reports this node as leader. initServerList reads
 * the child names, serverChanged reconciles them against executorServerMap, newServerJoin parses
 * each node's JSON data into executorServerMap and workerAppGroupInfo, and buildWorkedAppGroup
 * folds the per-server group lists into one appid-to-groups mapping handed to ScheduleGrayGroup. A
 * removal outside Dev run mode, and start itself, request a clear-up job that is dispatched once
 * per elected account after a three-minute delay. A static flag drops new requests while one is
 * pending.
 */
package kd.bos.schedule.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * 所有执行机的资源管理，监听执行机节点列表。
 */
public class ExecutorResourceManager {
    private static Log log = LogFactory.getLog(ExecutorResourceManager.class.getName());
    private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";
    /**
     * Process-wide instance, filled only through setInstance; getInstance returns null until then.
     */
    private static ExecutorResourceManager instance = null;
    /**
     * Created in start and closed in stop; it holds the cached children of the executor server
     * path.
     */
    private PathChildrenCache executorListener;

    public static ExecutorResourceManager getInstance() {
	return ExecutorResourceManager.instance;
    }

    public static void setInstance(ExecutorResourceManager instance) {
	ExecutorResourceManager.instance = instance;
    }

    /**
     * Set by setZooKeeper, which must run before start, because start, initServerList, readFormZk
     * and the task-moving methods all go through this store.
     */
    protected ActiveKeyValueStore zkStore = null;

    /**
     * Static, so it is shared by every instance; it is true from the moment a clear-up is
     * requested until its dispatch thread finishes, and requests made in between are dropped
     * rather than queued.
     */
    private static volatile AtomicBoolean isDoClearUping = new AtomicBoolean(false);

    @Deprecated
    protected Map<String, ExecutorServerStatistic> executorServerMap = new ConcurrentHashMap<String, ExecutorServerStatistic>();
    private ObjectFactory objectFactory = null;

    /**
     * @deprecated
     */
    @Deprecated
    public Collection<ExecutorServerStatistic> getExecutorServers() {
	return executorServerMap.values();
    }

    /**
     * Maps a server name to a map from group name to the appids that server reported.
     * newServerJoin fills it, executorServersExited empties entries, and buildWorkedAppGroup reads
     * it.
     */
    protected Map<String, Map<String, List<String>>> workerAppGroupInfo = new ConcurrentHashMap<String, Map<String, List<String>>>();

    public void setZooKeeper() {
	this.zkStore = ActiveKeyValueStore.create();
    }

    /**
     * 启动执行机资源管理器，监听节点的增减，节点减少时启动定时清理任务
     */
    public void start() {
	try {
	    // The third argument, true, makes the cache keep each child's data as well as its name.
	    executorListener = new PathChildrenCache(this.zkStore.getCuratorFramework(),
		    ZkConfig.getExecutorServerPath(), true);
	    executorListener.getListenable().addListener((client, event) -> {
		// Some event types carry no child data; the path is then logged as empty.
		String path = event.getData() == null ? "" : event.getData().getPath();
				log.info(String.format("Schedule***" + "Executor Resource Manager error. eventType : %s , path : %s ", event.getType(),
						path));
				OperationContext oc = new OperationContext();
				oc.setAppId("bos");
				OperationContext.set(oc);
		// Only the leader maintains the server view and starts clear-ups; other nodes return after
		// logging the event.
		if (!ScheduleService.getInstance().isLeader()) {
		    return;
		}

		if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED
			|| event.getType() == PathChildrenCacheEvent.Type.CHILD_REMOVED) {
		    // Both additions and removals rebuild from the full child list rather than from the
		    // single event path.
		    initServerList();
		    // In Dev run mode a removal only refreshes the view and starts no clear-up.
		    if (event.getType() == PathChildrenCacheEvent.Type.CHILD_REMOVED
			    && AbstractService.RunMode.Dev != ZkConfig.getRunMode()) {
			doClearUp();
		    }
		}
	    });
	} catch (Throwable e) {
	    log.error("Schedule***" + "Executor Resource Manager error", e);
	    // Rethrown so that a failure while building the listener stops start before the cache is
	    // started.
	    throw e;
	}

	try {
	    // The cache starts before the first initServerList. Errors in this block are only logged,
	    // so start still returns and reports itself started.
	    this.executorListener.start();
	    initServerList();
	    // 初始化时，启动清理任务
	    doClearUp();
	} catch (Exception e) {
	    log.error("Schedule***" + "Executor Resource Manager error", e);
	}

	log.info("Schedule***" + "Executor Resource Manager is started.");
    }

    /**
     * Returns at once if a clear-up is already pending; otherwise it marks one as pending and
     * schedules it.
     */
    private void doClearUp() {
	if (isDoClearUping.get()) {
	    log.debug("Schedule***" + "Executor Resource Manager isDoClearUping");
	    return;
		}
	isDoClearUping.set(true);

	_doClearUp();
    }

    //3分钟后调用任务
    private void _doClearUp() {
	// A new Timer thread is made for each clear-up and is cancelled after its single run.
	Timer timer = new Timer("BOSSchedule-ExecutorResourceManager-doClearUp-Timer");
	TimerTask task = new TimerTask() {
	    @Override
	    public void run() {
		doClearUpJob();
		timer.cancel();
	    }
	};
	// The delay is 3 * 60 * 1000 = 180000 milliseconds.
	timer.schedule(task, 3 * 60 * 1000);
    }

    //调用分布式调度，执行清理任务
    protected void doClearUpJob() {
	// The finally block below clears the pending flag whether dispatch succeeds or fails, so the
	// next removal can schedule another clear-up.
	ThreadPools.executeOnce("BOSSchedule-ExecutorResourceManager-doClearUp", new Runnable() {
	    @Override
	    public void run() {
		try {
		    // The same fixed job id is used for the clear-up job of every account.
		    String id = "1485581737441402880";

		    JobDispatcher jobDispatcher = new JobDispatcherProxy();

		    // One clear-up job is dispatched for each elected account of the cluster; an empty map
		    // dispatches nothing but still clears the flag.
		    Map<String, Account> accountMap = ScheduleService.getInstance().getTrigger().getElectedAccountsOfCluster();
		    for (Account account : accountMap.values()) {
			// Sets up the request context for this account's tenant and account before its job is
			// built and dispatched.
			RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), "0");
			log.info("Schedule***" + "Executor Resource Manager doClearUp");
			JobInfo job = new JobInfo();
			job.setRunByUserId(100L);
			job.setAppId("bos");
			job.setJobType(JobType.REALTIME);
			job.setId(id);
			job.setName("Schedule ClearUpTask");
			job.setNumber("BOS_SCHEDULE_CLEARUPTASK");
			job.setTaskClassname("kd.bos.schedule.server.clearlogtask.ClearUpTask");
			// An exception for one account ends the loop, so later accounts get no job on this
			// run.
			jobDispatcher.dispatch(job);
		    }
		} catch (Exception e) {
		    log.error("Schedule***" + "Executor Resource Manager doClearUp error", e);
		} finally {
		    isDoClearUping.set(false);
		}
	    }
	});
    }

    /**
     * 调用zk接口，将执行节点获取后放入map
     */
    public void initServerList() {
	try {
	    List<String> serverList = this.zkStore.getChildren(ZkConfig.getExecutorServerPath());
	    serverChanged(serverList);
	} catch (Exception e) {
	    log.error("Schedule***" + "Executor Resource Manager error", e);
	    // Rethrown after logging, so the listener callback and start both see the failure; start
	    // catches it and only logs it.
	    throw e;
	}
    }

    /**
     * 服务器节点的变化，重新构建服务器节点分组
     * @param serverList
     */
    private void serverChanged(List<String> serverList) {
	// With no known servers, every child counts as a new join and no exits are computed.
	if (this.executorServerMap.size() == 0) {
	    for (String serverName : serverList) {
		newServerJoin(serverName);
	    }
	} else {
	    for (String serverName : serverList) {
		if (!this.executorServerMap.containsKey(serverName)) {
		    newServerJoin(serverName);
		}
	    }

	    // Exits are found by checking each known name against the fresh list; for example, known
	    // {a, b} with list [b, c] joins c and removes a.
	    List<String> exitedServerList = new ArrayList<String>();
	    for (String serverName : this.executorServerMap.keySet()) {
		if (!serverList.contains(serverName)) {
		    exitedServerList.add(serverName);
		}
	    }
	    executorServersExited(exitedServerList);
	}

	// The appid mapping is rebuilt from scratch on every call, even when no server joined or left.
	buildWorkedAppGroup();
    }

    /**
     * 从zk读取服务状态信息
     * @param serviceName
     * @return
     */
    private ExecutorServerInfo readFormZk(String serviceName) {
	String path = ZkConfig.getExecutorServerPath() + "/" + serviceName;
	// A node that is gone between listing and reading gives null here, and newServerJoin then
	// skips that server.
	if (this.zkStore.exists(path) != null) {
	    String str = null;
	    try {
		// Node data is decoded as UTF-8 JSON into ExecutorServerInfo. On failure the raw string is
		// logged (null if getData itself failed) and the error goes back to newServerJoin.
		str = new String(this.zkStore.getData(path, null, null), StandardCharsets.UTF_8);
		return SerializationUtils.fromJsonString(str, ExecutorServerInfo.class);
	    } catch (Throwable t) {
		log.error(String.format("Schedule***" + "Executor Resource Manager error. serviceName %s, data %s", serviceName, str), t);
		throw t;
	    }
	}

	return null;
    }

    /**
     * 每个服务器节点信息都存在zk，以节点为key保存分组与appid列表
     * 如果zk无此节点，则不处理
     * @param serverName
     */
    private void newServerJoin(String serverName) {
	try {
	    ExecutorServerInfo zkData = readFormZk(serverName);
	    if (zkData != null) {

		// Both values come from the detail map; appids is a JSON array of strings.
		String group = (String) zkData.getDetail().get("curAppGroup");
		String appids = (String) zkData.getDetail().get("appids");
		// The server gets an empty group map even when group or appids is missing, so it is
		// present with no apps.
		this.workerAppGroupInfo.putIfAbsent(serverName, new HashMap<String, List<String>>());

		Map<String, List<String>> workerGroup = this.workerAppGroupInfo.get(serverName);
		if (group != null && appids != null) {
		    List<String> appList = SerializationUtils.fromJsonStringToList(appids, String.class);
		    workerGroup.put(group, appList);
		}

		// The server enters executorServerMap last, so a server whose parsing failed does not
		// count as known, and serverChanged tries it again on the next change.
		this.executorServerMap.put(serverName, ExecutorServerStatistic.fromServerInfo(zkData));
	    }
	} catch (Throwable t) {
	    // Its group entry goes too, as the server is not in the server map to be removed later.
	    this.workerAppGroupInfo.remove(serverName);
	    log.error(String.format("Schedule***" + "Executor Resource Manager newServerJoin error. serverName %s ", serverName), t);
	}
    }

    /**
     * Servers that have left: both maps lose their entry.
     */
    private void executorServersExited(List<String> exitedServerList) {
	for (String serverName : exitedServerList) {
	    this.executorServerMap.remove(serverName);
	    workerAppGroupInfo.remove(serverName);

	    log.info("Schedule***" + "执行机" + serverName + "退出了");
	}
    }

    //每个节点为了灰度统计，都保存了一份appid分组关系
    //本服务器会统一保存一份，供触发机分组使用
    private Map<String, Set<String>> workedAppGroupMapping = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Inverts workerAppGroupInfo into a map from appid to the set of groups serving it; for
     * example, s1 with g1 [a, b] and s2 with g2 [b] give a={g1} and b={g1, g2}.
     */
    protected void buildWorkedAppGroup() {

	// The rebuild sits between ScheduleGrayGroup.init and endInit.
	ScheduleGrayGroup.init();
	// Clearing first drops appids whose servers have all left.
	workedAppGroupMapping.clear();

	for (Map.Entry<String, Map<String, List<String>>> workerEntry : this.workerAppGroupInfo.entrySet()) {

	    for (Map.Entry<String, List<String>> row : workerEntry.getValue().entrySet()) {
		for (String appid : row.getValue()) {
		    workedAppGroupMapping.putIfAbsent(appid, new HashSet<>());
		    Set<String> vers = workedAppGroupMapping.get(appid);
		    vers.add(row.getKey());
		}
	    }
	}
	// The same map object is assigned on every rebuild, so ScheduleGrayGroup refers to the
	// contents this method has just refilled.
	ScheduleGrayGroup.grayNodeStatu = workedAppGroupMapping;

	ScheduleGrayGroup.endInit();
    }

    /**
     * 根据名称获取执行机信息
     * @param serverName
     * @return
     * @deprecated
     */
    @Deprecated
    public ExecutorServerStatistic getInfoByName(String serverName) {
	return this.executorServerMap.get(serverName);
    }

    /**
     * @param exeServerInfo
     */
    private void adjustTask(ExecutorServerStatistic exeServerInfo) {
	// The replacement is chosen once, before the loop, so every task moved from this server goes
	// to the same least-loaded server.
	ExecutorServerStatistic replaceServerInfo = getReplaceServerInfo(exeServerInfo);
	String exeServerPath = ZkConfig.getJobRootPath() + "/" + exeServerInfo.getName();
	List<String> jobPaths = this.zkStore.getChildren(exeServerPath);
	for (String taskId : jobPaths) {
	    String path = ZkConfig.getTaskStatusPath(taskId);
	    String msgStr = this.zkStore.read(path, null);
	    MessageInfo statusMsg = SerializationUtils.fromJsonString(msgStr, MessageInfo.class);
	    TaskResult taskResult = statusMsg.fectchTaskResult();
	    // A task with no result yet, or with any status other than SCHEDULED, is reported as
	    // disconnected instead of moved.
	    if ((taskResult == null) || (!taskResult.getStatus().equals("SCHEDULED"))) {
		disconnectedNotify(statusMsg, exeServerInfo);
	    } else if (replaceServerInfo != null) {
		moveJob(statusMsg, exeServerInfo, replaceServerInfo);
	    } else {
		disconnectedNotify(statusMsg, exeServerInfo);
	    }
	}
    }

    /**
     * Overwrites the task's status node with a DISCONNECTED status message that targets the lost
     * server and carries a localized reason text.
     */
    private void disconnectedNotify(MessageInfo statusMsg, ExecutorServerStatistic exeServerInfo) {
	RequestContext rc = RequestContext.create();
	rc.setTenantId(statusMsg.getTenantId());
	rc.setAccountId(statusMsg.getAccountId());

	MessageInfo failedMsg = MessageCreator.createStatusMessage(statusMsg.getTaskId(), "DISCONNECTED",
		ResManager.loadKDString("执行服务器连接中断", "ExecutorResourceManager_0", "bos-schedule-core"));
	failedMsg.setTarget(exeServerInfo.getName());
	String msgStr = SerializationUtils.toJsonString(failedMsg);
	String taskStatusPath = ZkConfig.getTaskStatusPath(statusMsg.getTaskId());
	this.zkStore.write(taskStatusPath, msgStr);
    }

    /**
     * Retargets and rewrites the status node first, then reads the job node, marks it SCHEDULE for
     * the new server, deletes the old node and writes the job under a freshly computed path.
     */
    private void moveJob(MessageInfo statusMsg, ExecutorServerStatistic fromServer, ExecutorServerStatistic toServer) {
	String oldJobPath = ZkConfig.getJobPath(statusMsg);
	String oldJobStatusPath = ZkConfig.getTaskStatusPath(statusMsg.getTaskId());
	statusMsg.setTarget(toServer.getName());
	this.zkStore.write(oldJobStatusPath, SerializationUtils.toJsonString(statusMsg));

	String jobStr = this.zkStore.read(oldJobPath, null);
	MessageInfo jobMsg = SerializationUtils.fromJsonString(jobStr, MessageInfo.class);
	jobMsg.setFlag("SCHEDULE");
	jobMsg.setTarget(toServer.getName());
	jobStr = SerializationUtils.toJsonString(jobMsg);
	this.zkStore.delete(oldJobPath);

	// The path is computed again from the status message after its target was changed, so wherever
	// getJobPath depends on the target, the job lands under the new server.
	String newJobPath = ZkConfig.getJobPath(statusMsg);
	this.zkStore.write(newJobPath, jobStr);
    }

    /**
     * Returns the known server with the smallest running count, skipping the one named by the
     * argument; ties keep the first seen in map order. For example, running a=3, b=1, c=1 with b
     * excluded gives c. It returns null when no other server is known.
     */
    private ExecutorServerStatistic getReplaceServerInfo(ExecutorServerStatistic exeServerInfo) {
	ExecutorServerStatistic target = null;
	if (this.executorServerMap.size() > 0) {
	    int min = Integer.MAX_VALUE;
	    for (Map.Entry<String, ExecutorServerStatistic> serverEntry : this.executorServerMap.entrySet()) {
		if ((exeServerInfo != null) && (serverEntry.getKey().equals(exeServerInfo.getName()))) {
		    continue;
		}
		ExecutorServerStatistic executorServerInfo = serverEntry.getValue();
		if (executorServerInfo.getRunning() < min) {
		    min = executorServerInfo.getRunning();
		    target = executorServerInfo;
		}
	    }
	}

	return target;
    }

    public void stop() {
	try {
	    // Errors while closing are logged, and stop still reports the manager as stopped.
	    this.executorListener.close();
	} catch (Throwable t) {
	    log.error("Schedule***" + "executor resource manager stop error", t);
	}

	log.info("Schedule***" + "Executor Resource Manager is stopped.");
    }

    @Deprecated
    public ExecutorServerStatistic sheduleJob(MessageInfo message) {
	// Ignores the message and returns the least-loaded known server, with none excluded.
	return getReplaceServerInfo(null);
    }

    public ObjectFactory getObjectFactory() {
	return this.objectFactory;
    }

    public void setObjectFactory(ObjectFactory objectFactory) {
	this.objectFactory = objectFactory;
    }
}
