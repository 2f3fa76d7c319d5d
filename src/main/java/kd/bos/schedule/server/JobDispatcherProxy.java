/*
 * Turns job definitions into dispatched tasks: each dispatch gets a task id, builds a job message,
 * saves the job and task rows in a new transaction, and then sends the message or, for some
 * realtime jobs, runs it on this node. Single-job dispatch enters through dispatch(JobInfo),
 * either directly or from dispatch(jobId) and dispatchByPlanNumber. The batch path accepts only
 * workflow jobs and works in chunks of 500. Most operations share the ObjectFactory held by the
 * ScheduleService singleton, but broadcast and realtime messages use a new factory that is
 * initialized on each call. The other methods query, stop, re-send and abort tasks, manage plans
 * and jobs, and compute run times from the plans stored in t_sch_schedule.
 */
package kd.bos.schedule.server;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.server.broadcast.BroadcastObjectFactory;
import kd.bos.schedule.server.realtime.RealtimeObjectFactory;
import kd.bos.schedule.server.schedulecreator.ScheduleCreator;
import kd.bos.schedule.server.schedulecreator.TimeUtils;
import kd.bos.schedule.utils.AppUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class JobDispatcherProxy implements JobDispatcher {

    private static final Log logger = LogFactory.getLog(JobDispatcherProxy.class);
    /**
     * Resource project name passed to ResManager.loadKDString when building the localized error
     * texts below.
     */
    private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";
    /**
     * Database route used only by the plan query in getScheduleInfo.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;

    /**
     * The single positional parameter is the plan id; only its start time, end time and plan text
     * are read.
     */
    private static final String QUERY_SCHEDULE_SQL = "select t1.fid,t1.fstarttime,t1.fendtime,t1.fplan from t_sch_schedule t1 where t1.fid = ? ";

    /**
     * Reads the factory from the ScheduleService singleton on every call, so callers always see
     * the factory the service currently holds; queryTask guards against it being null.
     */
    private ObjectFactory getObjectFactory() {
        return ScheduleService.getInstance().getObjectFactory();
    }

    @Override
    public void stopTask(String taskId) {
        // Only delegates the stop mark to the task DAO; it does not check whether the service is
        // started.
        getObjectFactory().getTaskDao().setStop(taskId);
    }

    @Override
    public TaskInfo queryTask(String taskId) {

        ObjectFactory objectFactory = getObjectFactory();
        // A null factory means the scheduler service did not start; this is reported as a
        // KDException with SCHEDULE_SERVER_START_FAIL rather than failing on the DAO call.
        if (objectFactory == null) {
            ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_START_FAIL",
                ResManager.loadKDString("调度服务未正常启动，objectFactory为空", "JobDispatcherProxy_0",
                    BOS_SCHEDULE_CORE));
            throw new KDException(ec);
        }
        TaskDao taskDao = getObjectFactory().getTaskDao();
        return taskDao.get(taskId);
    }

    @Override
    public String dispatch(JobInfo jobInfo) throws KDException {

        // The task id is settled first so it is already on jobInfo when the message is built; an
        // id the caller set beforehand is kept.
        String taskId = genenateTaskId(jobInfo);
        logger.debug(String.format("Schedule***dispatcher job id : %s job name: %s",
            jobInfo.getId(), jobInfo.getlName()));
        // 加操作上下文
        OperationContext oc = new OperationContext();
        // The context identifies the job by app id, job number and task class name, and is
        // installed on the current thread.
        oc.setAppId(jobInfo.getAppId());
        oc.setFormId(jobInfo.getNumber());
        oc.setFormName(jobInfo.getTaskClassname());
        OperationContext.set(oc);

        // The status check comes after id generation, so a stopped server still draws an id from
        // the T_SCH_TASK sequence when jobInfo had none.
        checkServerSatus();

        // Example: a BIZ job sent by the scheduler with appId "BOS" matches equalsIgnoreCase, so
        // its app id becomes "bos" before the message and task row copy it.
        String appId = jobInfo.getAppId();
        // 调度器派发的bos内部任务统一归到bos应用
        if (jobInfo.getJobType() == JobType.BIZ && jobInfo.isFromScheduler()
            && (StringUtils.equalsIgnoreCase("bos", appId) || AppUtils.isBOSApp(appId))) {
            jobInfo.setAppId("bos");
        }
        // The message is built after the app id rewrite so that it carries the final app id.
        MessageInfo message = MessageCreator.createJobMessage(jobInfo);
        message.setTaskId(taskId);
        ObjectFactory objectFactory = null;
        // Sharding-broadcast jobs skip persistence: the message is retyped BROADCASTJOB, sent
        // through a new BroadcastObjectFactory, and null is returned instead of a task id, with no
        // task row saved.
        if (jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
            message.setMessageType(MessageType.BROADCASTJOB);
            objectFactory = new BroadcastObjectFactory();
            objectFactory.init();
            objectFactory.getMessageSender().send(message);
            return null;
        } else {
            // Realtime messages take their DAOs, sender and executor from a new
            // RealtimeObjectFactory; all others use the service's shared factory.
            if (message.getMessageType() == MessageType.REALTIMEJOB) {
                objectFactory = new RealtimeObjectFactory();
                objectFactory.init();
            } else {
                objectFactory = getObjectFactory();
            }
        }
        // 开启新事务
        try (TXHandle handle = TX.beginNew()) {
            // Rows are written in a new transaction, separate from the caller's. Sending also
            // happens inside it, so a send failure rolls back the saved rows and is rethrown as a
            // KDException with sQLTranslate.
            try {
                JobDao jobDao = objectFactory.getJobDao();

                //这里持久化job信息,在未开灰的情况下不入库
                if ((JobType.WORKFLOW == jobInfo.getJobType()
                        || JobType.REALTIME == jobInfo.getJobType())
                        && !ZkConfig.isPersisJobInfo(jobInfo.getJobType())) {
                    // Workflow and realtime job rows are stored only when ZkConfig enables
                    // persistence for that type; otherwise the job is just logged.
                    logger.debug("Schedule***dispatch_sch_job :{}, taskId={}",jobInfo,jobInfo.getTaskId());
                } else if (!jobInfo.isFromScheduler() && !jobDao.isExist(jobInfo.getId())) {
                    // Other jobs are saved only if they were not sent by the scheduler and no row
                    // with that id exists, so dispatching the same ad-hoc job twice does not
                    // insert it twice.
                    jobDao.save(jobInfo);
                }
                TaskInfo taskInfo = createTaskInfo(taskId, jobInfo, message);
                objectFactory.getTaskDao().save(taskInfo);

                // 查找EXECUTOR 路由消息
                if (message.getMessageType() == MessageType.REALTIMEJOB
                        && lookupLocal(objectFactory, jobInfo)) {
                    // Runs the message on this node, in the calling thread, with a null second
                    // argument; only realtime messages for which lookupLocal agrees take this
                    // path.
                    objectFactory.getExecutor().processMessage(message, null);
                } else {

                    objectFactory.getMessageSender().send(message);
                }
            }catch(Exception e){
                // jobInfo.getTaskId() equals taskId here, because genenateTaskId stored it on
                // jobInfo.
                logger.warn("Schedule***master,taskId={},jobNumber={}:error",jobInfo.getTaskId(),jobInfo.getNumber(),e);
                //向外抛出
                handle.markRollback();
                throw new KDException(BosErrorCode.sQLTranslate, new Object[]{e});
            }
        }
        return taskId;
    }

    /**
     * Checks in order: the global switch, the job type, the gray-group remote check, and whether
     * the app is deployed here. Example: with the switch on, a REALTIME job for app "fi" that may
     * go remote, on an app-split node hosting {"bos","fi"}, gives true; on a node hosting {"bos"}
     * it gives false.
     */
    private static boolean lookupLocal(ObjectFactory objectFactory, JobInfo jobInfo) {

        // 如果不允许直派本地就直接返回false，走mq派发消息
        if (!ZkConfig.isDispLookUpLocal()) {
            return false;
        }

        // 只有实时任务需要判断直派本地，其他任务直接通过mq消息给exector处理
        if (jobInfo.getJobType() != JobType.REALTIME) {
            return false;
        }

        // 不能远程派发时直派本地
        if (!ScheduleGrayGroup.canRemoteDispatch(jobInfo.getJobType(), jobInfo.getAppId())) {
            // When the gray group forbids remote dispatch, the job runs locally whatever is
            // deployed on this node.
            return true;
        }

        if (Instance.isAppSplit()) {
            String[] appIds = Instance.getAppIds();
            // 取不到本节点部署的应用时不直派本地，走mq
            if (appIds == null) {
                return false;
            }

            // 判断job对应的应用是否属于本机部署的应用
            for (String app : appIds) {
                if (StringUtils.equals(jobInfo.getAppId(), app)) {
                    return true;
                }
            }
            // 本节点未部署该应用，走mq
            return false;
        } else {
            // On a node that is not app-split, every realtime job that reaches this point runs
            // locally.
            return true;
        }
    }

    @Override
    public String dispatch(String jobId) throws KDException {
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        JobDao jobDao = of.getJobDao();
        JobInfo jobInfo = jobDao.get(jobId);
        // A returned JobInfo with a null id is treated as an unknown job; null is returned and
        // nothing is dispatched.
        if (jobInfo.getId() == null) {
            return null;
        }
        return dispatch(jobInfo);
    }

    public List<String> dispatchByPlanNumber(String planNumber) throws KDException {
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        ScheduleDao scheduleDao = of.getScheduleDao();
        if (!scheduleDao.existedByNumber(planNumber)) {
            // Returns null, not an empty list, when no plan has this number.
            return null;
        }
        String scheduleId = scheduleDao.getIdByNumber(planNumber);
        List<String> jobIds = scheduleDao.getJobIdByScheduleId(scheduleId);

        // Jobs whose dispatch returns a blank id, such as unknown jobs or sharding-broadcast jobs,
        // are left out, so the list can be shorter than jobIds.
        ArrayList<String> taskIds = new ArrayList<>(4);
        for (String jobId : jobIds) {
            String taskId = this.dispatch(jobId);
            if (StringUtils.isNotBlank(taskId)) {
                taskIds.add(taskId);
            }
        }
        return taskIds;
    }

    private TaskInfo createTaskInfo(String taskId, JobInfo jobInfo, MessageInfo message) {
        // Builds the task's initial row: status SCHEDULED, progress, run time and end time 0,
        // dispatch time now, target and instance id from the message, and the remaining fields
        // copied from the job.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        taskInfo.setData(null);
        taskInfo.setDispachTime(System.currentTimeMillis());
        taskInfo.setEndTime(0L);
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setScheduleId(jobInfo.getScheduleId());
        taskInfo.setProgress(0);
        taskInfo.setRunAt(message.getTarget());
        taskInfo.setRunTime(0L);
        taskInfo.setStatus("SCHEDULED");
        taskInfo.setTimeOut(jobInfo.getTimeout());
        taskInfo.setRetryTime(jobInfo.getRetryTime());
        taskInfo.setGroupId(jobInfo.getGroupId());
        taskInfo.setExcuteTime(jobInfo.getExecuteTime());
        // Stored as text through String.valueOf, so an unset route mode is saved as "null".
        taskInfo.setRouteMode(String.valueOf(jobInfo.getRouteMode()));
        taskInfo.setRetryCode(jobInfo.getRetryCode());
        taskInfo.setCanStop(jobInfo.getCanStop());
        taskInfo.setInstanceId(message.getInstanceId());
        taskInfo.setAppid(jobInfo.getAppId());
        taskInfo.setJobType(jobInfo.getJobType());
        taskInfo.setMessageId(message.getId());
        taskInfo.setScheduleTime(jobInfo.getScheduleTime());
        return taskInfo;
    }

    /**
     * 检查server运行状态
     */
    private void checkServerSatus() {
        ScheduleService instance = ScheduleService.getInstance();
        // A missing singleton and a service that has not started are both rejected with
        // SCHEDULE_SERVER_STOPED.
        if (instance == null || !instance.isStarted()) {
            ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_STOPED",
                ResManager.loadKDString("调度服务已停止，请联系管理员。", "JobDispatcherProxy_1", BOS_SCHEDULE_CORE));
            throw new KDException(ec);
        }
    }

    /**
     * 从资源拓扑管理器中查找地址
     */
    private ExecutorServerStatistic lookupExecutorTarget(MessageInfo message) {
        return ExecutorResourceManager.getInstance().sheduleJob(message);
    }

    /**
     * Only the first call for a JobInfo draws a new long id from the T_SCH_TASK generator; later
     * calls return the id already stored on it.
     */
    public String genenateTaskId(JobInfo jobInfo) {
        if (jobInfo.getTaskId() == null) {
            jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        }
        return jobInfo.getTaskId();
    }

    @Override
    public int[] countNumOfExecute(String[] scheduleArray, Date endDate) {
        // Counts line up by index with scheduleArray, and a null time array counts as 0. Example:
        // two plans yielding three times and none give [3, 0].
        int[] counts = new int[scheduleArray.length];

        List<ZonedDateTime[]> scheduleTimeList = timelistOfExecute(scheduleArray, endDate);

        for(int i = 0;i<scheduleArray.length; i++){
            counts[i] = scheduleTimeList.get(i) == null?0:scheduleTimeList.get(i).length;
        }

        return counts;
    }

    @Override
    public List<ZonedDateTime[]> timelistOfExecute(String[] scheduleArray, Date endDate) {
        // 未指定结束时间时默认到次日00:01
        ZonedDateTime lastRuntime = ZonedDateTime.now();
        // The window starts at the current time.
        ZonedDateTime endTime = null;
        if (endDate == null) {
            // Example: a call at 15:30 on the 10th sets the calendar to 00:01:00 on the 10th and
            // then adds a day, giving 00:01:00 on the 11th; milliseconds keep their current value.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.add(Calendar.DAY_OF_MONTH,1);
            endTime = TimeUtils.createDate(calendar.getTimeInMillis());
        } else {
            endTime = TimeUtils.createDate(endDate.getTime());
        }

        // Holds one entry per input id, in input order; an entry is null when there is no info or
        // genSchedule returns null.
        List<ZonedDateTime[]> scheduleTimeList = new ArrayList<>();
        ScheduleInfo info = null;
        int size = scheduleArray.length;
        for(int i = 0; i < size; i++){
            info = getScheduleInfo(scheduleArray[i]);
            if(info != null){
                ConcurrentLinkedQueue<ZonedDateTime> timeQ = TimeUtils.genSchedule(info,lastRuntime,endTime);
                if(timeQ != null) {
                    // Copies the queue into an array in queue order.
                    ZonedDateTime[] timeArray = timeQ.toArray(new ZonedDateTime[timeQ.size()]);
                    scheduleTimeList.add(timeArray);
                } else {
                    scheduleTimeList.add(null);
                }
            } else {
                scheduleTimeList.add(null);
            }
        }

        return scheduleTimeList;
    }


    /**
     * 查询调度计划
     */
    private ScheduleInfo getScheduleInfo(String scheduleId){
        SqlParameter[] params = new SqlParameter[1];
        // The plan id is bound as VARCHAR to the query's single placeholder.
        params[0] = new SqlParameter(":fid", java.sql.Types.VARCHAR, scheduleId);

        return DB.query(Sch_Route, QUERY_SCHEDULE_SQL,params,rs -> {
            // The handler builds a ScheduleInfo even when no row matches, leaving its fields
            // unset, and reads only the first matching row.
            ScheduleInfo info = new ScheduleInfo();
            if (rs.next()) {
                info.setId(rs.getString("fid"));
                info.setStartTime(rs.getTimestamp("fstarttime").getTime());
                info.setEndTime(rs.getTimestamp("fendtime").getTime());
                info.setPlan(rs.getString("fplan"));
            }
            return info;
        });
    }

    /**
     * 根据调度计划排列计算下次执行时间
     */
    @Override
    public ZonedDateTime[] nextExecuteTime(String[] scheduleArray) {
        // The result lines up by index with scheduleArray; a slot stays null only when no info is
        // returned for that id.
        ZonedDateTime[] nextTimes = new ZonedDateTime[scheduleArray.length];
        ScheduleInfo info = null;
        int size = scheduleArray.length;
        for(int i = 0;i < size; i++){
            info = getScheduleInfo(scheduleArray[i]);
            if(info != null){
                nextTimes[i] = TimeUtils.genNextTime(info);
            }
        }
        return nextTimes;
    }

    @Override
    public String createJob(JobInfo jobInfo) {
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        JobDao jobDao = of.getJobDao();
        // An existing job with this id is left unchanged; the caller's id is returned either way.
        if (!jobDao.isExist(jobInfo.getId())) {
            jobDao.save(jobInfo);
        }
        return jobInfo.getId();
    }

    @Override
    public String createPlan(PlanInfo planInfo) {

        ScheduleDao dao = getObjectFactory().getScheduleDao();

        // The plan number works as an idempotency key: if it is already used, the existing id is
        // returned with no insert and no notice. A null number always creates a new plan.
        if (planInfo.getNumber() != null && dao.existedByNumber(planInfo.getNumber())) {
            return dao.getIdByNumber(planInfo.getNumber());
        }
        ScheduleCreator creator = new ScheduleCreator();
        Map<String, Object> schMap = creator.create(planInfo);
        // The id returned to the caller is the "fid" that ScheduleCreator placed in the column
        // map.
        String idStr = (String) schMap.get("fid");
        dao.insert(schMap);

        // After the insert, the ScheduleManager of the bos app is called remotely through
        // DispatchService with afterAddSchedule and the new id.
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        service.invoke("kd.bos.service.ServiceFactory", ScheduleManager.class.getSimpleName(),
            "afterAddSchedule", idStr);

        return idStr;
    }

    @Override
    public boolean deletePlan(String scheduleId) {

        ScheduleDao dao = getObjectFactory().getScheduleDao();
        boolean isSuccessDelete = dao.delete(scheduleId);
        // 删除调度计划成功后通知调度管理器
        if (isSuccessDelete) {
            DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
            service.invoke("kd.bos.service.ServiceFactory", ScheduleManager.class.getSimpleName(),
                "afterDeleteSchedule", scheduleId);

            // 删除调度计划之后把任务数据也放入队列异步删除
            TaskDao taskDao = getObjectFactory().getTaskDao();
            // Task rows are queued for asynchronous removal, so they may still be readable right
            // after this returns.
            taskDao.asynDeleteTaskByScheduleId(scheduleId);
        }
        return isSuccessDelete;
    }

    @Override
    public String updatePlan(PlanInfo planInfo) {
        String fid = planInfo.getId();
        // Writes through a new DbScheduleDAO, not through the factory's schedule DAO.
        DbScheduleDAO dao = new DbScheduleDAO();
        ScheduleCreator creator = new ScheduleCreator();
        planInfo.setId(fid);
        Map<String, Object> schMap = creator.create(planInfo);
        // Puts the caller's id back into the map so the update targets that plan, whatever fid the
        // creator wrote.
        schMap.put("fid", fid);
        dao.update(schMap);

        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
        service.invoke("kd.bos.service.ServiceFactory", ScheduleManager.class.getSimpleName(),
            "afterUpdateSchedule", fid);

        return fid;
    }

    @Override
    public boolean deleteJob(String jobId) {
        boolean isDelete = getObjectFactory().getJobDao().delete(jobId);

        // As in deletePlan, tasks are queued for removal only after a successful delete; no
        // ScheduleManager notice is sent here.
        if (isDelete) {
            // 删除作业之后把任务数据也放入队列异步删除
            TaskDao taskDao = getObjectFactory().getTaskDao();
            taskDao.asynDeleteTaskByJobId(jobId);
        }
        return isDelete;
    }

    @Override
    public List<TaskInfo> queryTask(List<String> taskIds) {

        ObjectFactory objectFactory = getObjectFactory();
        // Same null-factory guard as the single-task query.
        if (objectFactory == null) {
            ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_START_FAIL",
                ResManager.loadKDString("调度服务未正常启动，objectFactory为空", "JobDispatcherProxy_0",
                    BOS_SCHEDULE_CORE));
            throw new KDException(ec);
        }
        TaskDao taskDao = getObjectFactory().getTaskDao();
        return taskDao.get(taskIds);
    }

    @Override
    public void reScheduledTask(String taskId) {

        // Returns silently for an empty id, an unknown task, a task without a job id, or a missing
        // job.
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = this.queryTask(taskId);
        if (taskInfo == null || StringUtils.isEmpty(taskInfo.getJobId())) {
            return;
        }
        JobDao jobDao = getObjectFactory().getJobDao();
        JobInfo jobInfo = jobDao.get(taskInfo.getJobId());
        if (jobInfo == null) {
            return;
        }
        // The message is rebuilt from the current job definition but keeps the existing task id,
        // so no new id or task row is created and the task row is not changed here.
        MessageInfo message = MessageCreator.createJobMessage(jobInfo);
        message.setTaskId(taskId);

        ObjectFactory objectFactory;
        // Chooses the factory as dispatch does, except that broadcast messages are also sent and
        // realtime messages are never run locally.
        if (jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
            message.setMessageType(MessageType.BROADCASTJOB);
            objectFactory = new BroadcastObjectFactory();
            objectFactory.init();

        } else if (message.getMessageType() == MessageType.REALTIMEJOB) {
            objectFactory = new RealtimeObjectFactory();
            objectFactory.init();
        } else {
            objectFactory = getObjectFactory();
        }
        objectFactory.getMessageSender().send(message);
        logger.info("Schedule***task {} 已重新发送mq消息重新调度", taskId);
    }

    @Override
    public void resetReadyTask(String taskId) {
        TaskDao taskDao = getObjectFactory().getTaskDao();
        // Only re-sends when the DAO reports the reset to SCHEDULED succeeded.
        boolean ret = taskDao.updateStatus(taskId, "SCHEDULED");
        if (ret) {
            reScheduledTask(taskId);
            logger.info("Schedule***task {} 已重置就绪状态", taskId);
        }
    }

    @Override
    public void abortTask(String taskId) {

        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = this.queryTask(taskId);
        if (taskInfo == null || StringUtils.isEmpty(taskInfo.getJobId())) {
            return;
        }
        TaskDao taskDao = getObjectFactory().getTaskDao();
        // Marks the task ABORTED with reason ABORTED_BY_REBOOT; the feedback below is sent only if
        // that update succeeded.
        boolean ret =
            taskDao.updateStatus(taskId, "ABORTED", "ABORTED_BY_REBOOT");
        if (ret) {
            JobDao jobDao = getObjectFactory().getJobDao();
            JobInfo jobInfo = jobDao.get(taskInfo.getJobId());
            if (jobInfo == null) {
                return;
            }
            logger.info("Schedule***{},taskId={},jobNumber={}", "task is aborted", taskId,
                jobInfo.getNumber());

            // Copies the task id and the task's schedule onto the job, so the feedback message
            // refers to the aborted task.
            jobInfo.setTaskId(taskId);
            if (StringUtils.isNotEmpty(taskInfo.getScheduleId())) {
                jobInfo.setScheduleMsgInfo(MessageCreator.buildScheduleMsgInfo(taskInfo.getScheduleId()));
                jobInfo.setScheduleId(taskInfo.getScheduleId());
            }
            MessageInfo message = MessageCreator.createJobMessage(jobInfo);
            message.setTaskId(taskId);
            // A BIZ_TASK_FEEDBACK message carries the status result in its TaskResult instead of a
            // job to run.
            message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);

            TaskResult taskResult = new TaskResult();
            taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
            taskResult.setStatus("ABORTED");
            taskResult.setStatusDesc("ABORTED_BY_REBOOT");
            message.setTaskResult(taskResult);

            // Feedback can only go out through an AbstractMessageSender; with any other sender no
            // notice is sent, although the status has already changed.
            if (getObjectFactory().getMessageSender() instanceof AbstractMessageSender) {
                AbstractMessageSender messageSender =
                    (AbstractMessageSender) getObjectFactory().getMessageSender();
                messageSender.sendNotify(message);
            }
        }
    }

    @Override
    public JobDispatchBatchResult dispatchBatch(JobInfo[] jobArray) {

        // A null or empty array returns an empty result before the server status is checked.
        if (jobArray == null || jobArray.length == 0) {
            return new JobDispatchBatchResult(Collections.emptyList(), Collections.emptyList());
        }

        checkServerSatus();
        // Every job is checked before any is dispatched, so one non-workflow job rejects the whole
        // array.
        for (JobInfo jobInfo : jobArray ) {
            if (jobInfo.getJobType() != JobType.WORKFLOW) {
                ErrorCode ec = new ErrorCode(BosErrorCode.bOS.getCode(), "Batch interface only supports workflow job");
                throw new KDException(ec);
            }
        }

        List<String> allTaskIds = new ArrayList<>(jobArray.length);
        // Holds positions in jobArray, not positions within a batch.
        List<Integer> allFailTaskIndexs = new ArrayList<>(6);
        // 限批次，每批500
        int batchSize = 500;
        List<JobInfo> batchJobs = new ArrayList<>(batchSize);
        for (int i = 0; i < jobArray.length; i++) {

            JobInfo jobInfo = jobArray[i];
            String appId = jobInfo.getAppId();
            // 调度器派发的bos内部任务统一归到bos应用
            if (jobInfo.getJobType() == JobType.BIZ && jobInfo.isFromScheduler()
                    && (StringUtils.equalsIgnoreCase("bos", appId) || AppUtils.isBOSApp(appId))) {
                jobInfo.setAppId("bos");
            }
            batchJobs.add(jobInfo);
            if (batchJobs.size() >= batchSize) {

                // Example: with 1200 jobs, full batches are sent at i=499 (start 0) and i=999
                // (start 500); the 200 left over go below with start 1000.
                int startIndex = i + 1 - batchJobs.size();
                Tuple<List<String>, List<Integer>> batchResult = batchDispatch(batchJobs, startIndex);
                allTaskIds.addAll(batchResult.item1);
                allFailTaskIndexs.addAll(batchResult.item2);
                batchJobs.clear();
            }
        }

        if (!batchJobs.isEmpty()) {

            // The leftover batch ends at the array's end, so it starts that many positions before
            // the length.
            int startIndex = jobArray.length - batchJobs.size();
            Tuple<List<String>, List<Integer>> batchResult = batchDispatch(batchJobs, startIndex);
            allTaskIds.addAll(batchResult.item1);
            allFailTaskIndexs.addAll(batchResult.item2);
            batchJobs.clear();
        }

        return new JobDispatchBatchResult(allTaskIds, allFailTaskIndexs);
    }

    /**
     * Builds the messages, task ids and task rows for the whole batch first, then saves rows and
     * sends messages in one new transaction. Returns all generated task ids together with the
     * array positions that failed.
     */
    private Tuple<List<String>, List<Integer>> batchDispatch(List<JobInfo> batchJobs, int startIndex) {

        ObjectFactory objectFactory = getObjectFactory();
        JobDao jobDao = objectFactory.getJobDao();
        TaskDao taskDao = objectFactory.getTaskDao();

        List<MessageInfo> batchMessages = new ArrayList<>(batchJobs.size());
        List<TaskInfo> batchTasks = new ArrayList<>(batchJobs.size());
        List<String> taskIds = new ArrayList<>(batchJobs.size());
        List<Integer> failTaskIndexs = new ArrayList<>(6);
        List<String> jobIds = new ArrayList<>(batchJobs.size());
        for (JobInfo jobInfo : batchJobs) {

            MessageInfo message = MessageCreator.createJobMessage(jobInfo);
            // The message is created before the task id is settled, so the id is set on it
            // afterwards.
            String taskId = genenateTaskId(jobInfo);
            message.setTaskId(taskId);
            batchMessages.add(message);
            TaskInfo taskInfo = createTaskInfo(taskId, jobInfo, message);
            batchTasks.add(taskInfo);
            taskIds.add(taskId);
            jobIds.add(jobInfo.getId());
        }

        // 持久化任务、发送mq
        try(TXHandle handle = TX.beginNew()){

            // The current operation context is saved and put back in finally, so changes made
            // while saving or sending do not outlast this batch.
            OperationContext oriOc = OperationContext.get();
            try{

                if(!ZkConfig.isPersisJobInfo(JobType.WORKFLOW)){
                    logger.info("Schedule***batchdispatch,taskId={}", Collections.singletonList(taskIds));
                }else{
                    // Checks which jobs exist with one lookup and saves only the missing ones; the
                    // map keyed by id keeps a single row for ids that repeat within the batch.
                    Set<String> existJobIds = jobDao.isExist(jobIds.toArray(new String[0]));
                    Map<String,JobInfo> saveJobs = new HashMap<>(batchJobs.size());
                    for(JobInfo jobInfo : batchJobs){
                        if (!existJobIds.contains(jobInfo.getId())){
                            saveJobs.put(jobInfo.getId(), jobInfo);
                        }
                    }
                    if(!saveJobs.isEmpty()) {
                        jobDao.save(saveJobs.values().toArray(new JobInfo[0]));
                    }
                }
                taskDao.save(batchTasks.toArray(new TaskInfo[0]));
                // The sender returns one flag per message, and 0 marks that job as failed.
                // Example: with startIndex 500, ret[3] == 0 records position 503.
                int[] ret = objectFactory.getMessageSender().send(batchMessages);
                for (int i = 0;i < ret.length; i++) {
                    if (ret[i] == 0) {
                        failTaskIndexs.add(startIndex + i);
                    }
                }
            }catch(Exception e){
                logger.error("Schedule***batchdispatch error,taskIds={}:", taskIds, e);
                // Every job of the batch is reported failed, so none of its rows may stay.
                handle.markRollback();
                for (int i = 0;i < taskIds.size(); i++) {
                    failTaskIndexs.add(startIndex + i);
                }
            }finally{
                OperationContext.set(oriOc);
            }
        }

        logger.info("Schedule***:batchdispatch taskIds : {}", taskIds);
        // The id list also contains the ids of failed jobs; callers tell them apart through the
        // failure positions.
        return new Tuple<>(taskIds, failTaskIndexs);
    }
}
