/*
 * Runs one broadcast job on this node. execute wraps the plugin's TaskHandler in a Callable,
 * submits it to a shared fixed thread pool sized by ZkConfig, and waits for it with or without a
 * timeout. Before the task runs, setBroadcastParam gives ShardingUtil this node's index and the
 * number of executor servers for the job's app, so the task can pick its share. Failures are
 * rethrown, except that a task marked stopped ends in a TASK_STOPED_BY_USER KDException; a timeout
 * ends in TASK_TIMEOUT, after releasing the job lock for the WAITBEFORETASK strategy.
 */
package kd.bos.schedule.server.broadcast;

import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.PluginType;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskHandler;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Description 广播型任务执行器
 */
public class BroadcastJobHandler extends AbstractJobHandler {

	/**
	 * One pool for all handler instances; its size is read once at class load.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BOSSchedule-BroadcastJobHandler", ZkConfig.getNumOfWorkThread());
	private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";
	private static Log log = LogFactory.getLog(BroadcastJobHandler.class);
	/**
	 * Distributed cache that isStop reads for a task's stop flag.
	 */
	private static DistributeSessionlessCache cache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

	private ThreadPool getThreadPool() {
		return threadPool;
	}

	public BroadcastJobHandler() {
		// After the default handlers load, the JAVA plugin entry is replaced by the
		// broadcast-specific handler.
		taskHandlers = initTaskHandler();
		taskHandlers.put(PluginType.JAVA, TypesContainer.createInstance("kd.bos.schedule.executor.BroadJavaTaskHandler"));
	}

	@Override
	public void execute(RequestContext rc, MessageInfo message, JobInfo job) {
		String taskId = job.getTaskId();
		Callable<Task> task = () -> {
			// Handlers are loaded again inside the worker if the map was cleared.
			if (taskHandlers == null || taskHandlers.isEmpty()) {
				taskHandlers = initTaskHandler();
			}
			TaskHandler taskHandler = taskHandlers.get(job.getPluginType());
			if (taskHandler == null) {
				throw new KDBizException(new ErrorCode("TASK_HANDLER_NULL",
						String.format(ResManager.loadKDString("插件类型：%s 对应的任务处理器为空，请联系管理员。", "BroadcastJobHandler_1", BOS_SCHEDULE_CORE),
								job.getPluginType())));
			}
			// Shard parameters are set right before the task runs, in the worker thread that runs
			// it.
			setBroadcastParam(job);
			return taskHandler.execute(rc, message, job, this);
		};

		ThreadPool executorPool = getThreadPool();
		Future<Task> future = executorPool.submit(task);

		try {
			// Timeout is in seconds; zero or negative waits with no limit, while 30 waits at most
			// 30 seconds.
			int timeout = job.getTimeout();
			if (timeout <= 0) {
				future.get();
			} else {
				future.get(timeout, TimeUnit.SECONDS);
			}
		} catch (InterruptedException | ExecutionException e) {
			// For a task marked stopped, stop() turns the failure into TASK_STOPED_BY_USER; any
			// other failure is wrapped in a RuntimeException.
			if (!isStop(taskId)) {
				throw new RuntimeException(e.toString(), e);
			}
			stop(taskId);
		} catch (TimeoutException e) {
			// For WAITBEFORETASK jobs the distributed job lock is force-unlocked so it can be
			// taken again; TimeOut then throws.
			if (StrategyType.WAITBEFORETASK.getValue().equals(job.getStrategy())) {
				String jobLockKey = JobProcessor.getJobLockKey(job);
				log.info("Schedule***后台事务-超时锁释放:" + jobLockKey);
				DLock.forceUnlock(jobLockKey);
			}
			BroadcastJobHandler.TimeOut(taskId);
		}
	}

	private void setBroadcastParam(JobInfo job) {
		String appId = job.getAppId();
		ActiveKeyValueStore activeKeyValueStore = ActiveKeyValueStore.create();
		activeKeyValueStore.initAppIdExeServerMap(appId);
		//服务内部的缓存
		TreeMap<String, Integer> exeServerMap = activeKeyValueStore.getExeServerMap();
		String executorServerName = ZkConfig.getExecutorServerName();
		// With map {s1:0, s2:1} and this server s2 the result is (1, 2); a server missing from the
		// map gets (0, 2); an empty map gives (0, 0).
		Integer index = exeServerMap.get(executorServerName);
		if (exeServerMap.size() == 0) {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(0, 0));
			return;
		}

		if (index == null) {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(0, exeServerMap.size()));
		} else {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(index, exeServerMap.size()));
		}
	}

	/**
	 * Declared void but always throws a KDException whose code is TASK_TIMEOUT and message the
	 * task id.
	 */
	public static void TimeOut(String taskId) throws KDException {
		ErrorCode ec = new ErrorCode("TASK_TIMEOUT", taskId);
		throw new KDException(ec);
	}

	/**
	 * Always throws, with code TASK_STOPED_BY_USER and the task id.
	 */
	public static void stop(String taskId) throws KDException {
		ErrorCode ec = new ErrorCode("TASK_STOPED_BY_USER", taskId);
		throw new KDException(ec);
	}

	public boolean isStop(String taskId) {
		String type = "TASK";
		// Account comes from the calling thread's RequestContext: account "acc1" and task "t9"
		// give key "acc1_STOP_t9" under type "TASK"; a non-empty value decides alone, true only
		// for "stop" in any case, and null or empty falls back to TaskCache.
		String key = RequestContext.get().getAccountId() + "_" + "STOP" + "_" + taskId;
		String stopVal = (String) cache.get(type, key);
		if (stopVal != null && stopVal.length() > 0) {
			return "stop".equalsIgnoreCase(stopVal);
		} else {
			return TaskCache.getStopStatus(taskId);
		}
	}
}
