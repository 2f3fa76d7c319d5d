/*
 * Runs as a consumer that takes TimerPulse items from a shared queue and sends each pulse's job
 * through JobDispatcherProxy, under a request context for the job's tenant and account. A stop
 * pulse ends the loop and clears the queue. A job routed as SHARDINGTASK is split into one
 * dispatch per sharding parameter, each one after the first under a newly generated task id.
 * Errors while dispatching one pulse are logged, with repeated MC login failures muted through a
 * ten-minute local cache, and the loop goes on; an interrupt while taking from the queue ends the
 * worker.
 */
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ShardingParam;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;

public class ScheduleJobDispatchWorker implements Runnable {
    private static final Log logger = LogFactory.getLog(ScheduleJobDispatchWorker.class);
    /**
     * Raw queue shared with the producer; every item taken is cast to TimerPulse, and a failed
     * cast is logged by the outer catch of the loop.
     */
    private LinkedBlockingQueue queue;
    private String name;
    private JobDispatcher jobDispatcher = new JobDispatcherProxy();
    private boolean isStop = false;
    private static boolean checkAccount = Boolean
            .parseBoolean(System.getProperty("Schedule.monitor.check.removedaccount", "true"));

    private static final String SCH_JOB = "sch_job";
    /**
     * Key in the job params that holds the sharding list as a JSON string.
     */
    private static final String SHAREPARAMS = "SHAREPARAMS";
    private static final String SHAREPARAM = "SHAREPARAM";

    public ScheduleJobDispatchWorker(LinkedBlockingQueue queue, String name) {
        this.queue = queue;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            // Resetting here lets a worker that was stopped earlier run again when run is called
            // anew.
            isStop = false;
            execute();
        } catch (InterruptedException e) {
            logger.error("Error:Schedule***ScheduleJobDispatchWorker error: ", e);
        } finally {
            isStop = true;
        }
    }

    public void execute() throws InterruptedException {
        logger.info("Schedule***dispatchJob send job. start:{}", name);
        // The trace id is captured once and set again after every take, so all dispatches from
        // this worker share it.
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        while (!isStop) {
            try {
                // Each pulse is handled inside a thread life-cycle start and end pair, and the end
                // is called in finally even on error.
                ThreadLifeCycleManager.start();
                TimerPulse timerPulse = (TimerPulse) queue.take();
                TraceIdUtil.setCurrentTraceId(traceId);
                // A stop pulse carries no job to send; it clears the rest of the queue and returns
                // without dispatching.
                if (timerPulse.isStop()) {
                    stop();
                    return;
                }
                ScheduleInfo info = timerPulse.getInfo();
                SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Server",
                        "popLocalQueue", timerPulse);
                RequestContextUtils.createRequestContext(info.getTenantId(), info.getAccountId(), null);
                try {
                    JobInfo jobInfo = info.getJobInfo();
                    // Only SHARDINGTASK routing splits the job; any other mode, or none,
                    // dispatches once.
                    if (jobInfo.getRouteMode() != null && RouteMode.SHARDINGTASK == jobInfo.getRouteMode()) {
                        dispatchShardeJob(timerPulse);
                    } else {
                        dispatchJob(timerPulse);
                    }
                } catch (Throwable t) {
                    // Errors of a single pulse are logged only if isNeedLog allows it, and they do
                    // not stop the loop.
                    if (isNeedLog(t)) {
                        logger.error("Schedule***" + "dispatchJob error.schedule={}", info, t);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting on the queue ends the worker, through run().
                throw e;
            } catch (Exception e) {
                logger.error("Schedule***ScheduleJobDispatchWorker execute error. ", e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        }
    }

    /**
     * Reads two levels of KDException nested in args[0]; when the inner one is
     * loginMCServerFailed, the cached flag decides logging. The first such error is logged and
     * false is cached, so the next ones stay silent until the ten-minute entry runs out. Any error
     * here falls back to logging.
     */
    private boolean isNeedLog(Throwable t) {
        try {
            KDException cause = null;
            if (t instanceof KDException) {
                KDException kdEx = (KDException) t;
                cause = getCause(kdEx);

                if (cause != null) {
                    cause = getCause(cause);
                }
            }
            boolean isLog = true;
            if (cause != null && LoginErrorCode.loginMCServerFailed.equals(cause.getErrorCode())) {
                Boolean loginMCServerFailed = (Boolean) getLocalCache().get("loginMCServerFailed");
                if (loginMCServerFailed == null) {
                    getLocalCache().put("loginMCServerFailed", Boolean.FALSE);
                    loginMCServerFailed = Boolean.TRUE;
                }
                isLog = loginMCServerFailed;
            }
            return isLog;
        } catch (Throwable throwable) {
            logger.debug(throwable.getMessage());
        }
        return true;
    }

    private KDException getCause(KDException t) {
        // Returns args[0] when it is a KDException; a missing or empty args array, or any other
        // first element, gives null.
        Object[] args = t.getArgs();
        if (args != null && args.length > 0) {
            if (args[0] instanceof KDException) {
                return (KDException) args[0];
            }
        }
        return null;
    }

    private void dispatchShardeJob(TimerPulse timerPulse) {
        ScheduleInfo info = timerPulse.getInfo();
        JobInfo jobInfo = info.getJobInfo();
        Map<String, Object> params = jobInfo.getParams();
        // Null or empty params dispatch nothing silently; params without SHAREPARAMS are logged
        // and also dispatch nothing.
        if (params != null && params.size() > 0) {
            Object shareParams = params.get(SHAREPARAMS);
            if (shareParams == null) {
                logger.info("Schedule***" + "dispatchShardeJob shareparams is null");
                return;
            }
            List<ShardingParam> shareParamList = new ArrayList<>();
            try {
                // The value is read first as a JSON array of ShardingParam. If that throws, it is
                // read as a flat JSON object whose entries become key/value ShardingParams, so an
                // object with keys a and b gives two shares.
                shareParamList = JSON.parseArray((String) shareParams, ShardingParam.class);
            } catch (Exception e) { // 解析失败时按键值对格式解析
                HashMap<String, String> shareParamMap =
                        (HashMap<String, String>) JSON.parseObject((String) shareParams, HashMap.class);
                for (Map.Entry<String, String> paramEntry : shareParamMap.entrySet()) {
                    shareParamList.add(new ShardingParam(paramEntry.getKey(), paramEntry.getValue()));
                }
            }
            // Shares are numbered from 1; for example, three params give indexes 1, 2 and 3, each
            // with execute time 3, the total.
            int index = 0;
            for (ShardingParam shardingParam : shareParamList) {
                index++;
                // The one JobInfo is changed in place for each share and dispatched before the
                // next share changes it.
                jobInfo.setShardingParam(shardingParam);
                jobInfo.setShareIndex(index);
                jobInfo.setExecuteTime(shareParamList.size());// 表示分片任务的总数量
                // The first share keeps the pulse's own task id; each later share gets a new
                // TimerPulse with an id from generateTaskId and the same ScheduleInfo.
                if (index > 1) {
                    timerPulse = new TimerPulse(generateTaskId(), timerPulse.getInfo());
                }
                dispatchJob(timerPulse);
            }
        }
    }

    private String generateTaskId() {
        // Ids come from the database id generator for the T_SCH_TASK table.
        return String.valueOf(DB.genLongId("T_SCH_TASK"));
    }

    private void dispatchJob(TimerPulse timerPulse) {
        ScheduleInfo info = timerPulse.getInfo();
        JobInfo jobInfo = info.getJobInfo();
        if (jobInfo.getJobType() != JobType.DETECT) {
            // 探测性任务不设置任务ID
            jobInfo.setTaskId(timerPulse.getTaskId());
        }

        // Schedule time is sent as epoch milliseconds; a pulse without one leaves the job's
        // earlier value in place.
        ZonedDateTime scheduleTime = timerPulse.getScheduleTime();
        if (scheduleTime != null) {
            jobInfo.setScheduleTime(scheduleTime.toInstant().toEpochMilli());
        }
        jobDispatcher.dispatch(jobInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("Schedule***" + "dispatchJob send job. taskId={}, queueIndex={}, scheduleInfo={}, timePulse={}",
                    jobInfo.getTaskId(), name, info,info.getLastExecuteTime());
        }

        // Recorded only after dispatch returns; if dispatch throws, this step is skipped.
        SchObservableCollectData.collectData(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                "Server", "dispatchJobSuccess", timerPulse);
    }

    public synchronized boolean isStoped() {
        return isStop;
    }

    public synchronized void stop() {
        isStop = true;
        // Clearing drops every pulse still waiting, so this worker never dispatches them.
        queue.clear();
        logger.info("Schedule***ScheduleJobDispatchWorker stop. traceid:{}", TraceIdUtil.getCurrentTraceIdString());
    }

    private LocalMemoryCache getLocalCache() {
        // A new config is built on every call; the region is keyed by the current account id, so
        // the login-failure flag is kept separately for each account, with at most 1000 items.
        CacheConfigInfo info = new CacheConfigInfo();
        // 缓存10分钟
        info.setTimeout(600);
        info.setMaxItemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.getOrCreate().getAccountId(), "SCHEDULE_SERVICE_REGION", info);
    }
}
