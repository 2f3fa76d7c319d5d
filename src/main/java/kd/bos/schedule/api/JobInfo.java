/*
 * Holds one job as a mutable bean whose getters and setters read and write each field directly,
 * with no checks, copies or rules between fields, so any mix of values can be set. Unset object
 * fields stay null and unset numbers and flags stay zero or false, except pluginType, which starts
 * as JAVA. When the job travels inside MessageInfo.jobInfo, the receiving side reads these same
 * fields back through the getters.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/**
 * A job: what to run (task class of an app), how to route it, who runs it, and for a dispatched
 * run its task id, plan and schedule time. Carried as JSON inside job messages.
 */
public class JobInfo {

    private String id;
    private String name;
    private String lName;
    private String number;
    private String appId;
    private String taskClassname;
    private JobType jobType;
    private RouteMode routeMode;
    /**
     * Stays null until something assigns it; nothing here ties it to scheduleId or to the taskId
     * of the MessageInfo that carries this job.
     */
    private String taskId;
    private String scheduleId;
    /**
     * These nested notification settings sit apart from the flat failNotify, successNotify,
     * notifyType, msgContent and aborted fields below, so setting one side leaves the other
     * unchanged and readers must know which side they want.
     */
    private ScheduleMsgInfo scheduleMsgInfo;
    /**
     * A long that reads 0 when the job was never given a schedule time; no unit or zone is fixed
     * by this class.
     */
    private long scheduleTime;
    /**
     * Defaults to false, so a job counts as not from the scheduler unless a setter says otherwise.
     */
    private boolean fromScheduler;
    private long groupId;
    /**
     * executeTime, retryTime and timeout are plain ints with no range check, so zero or negative
     * values are stored as given.
     */
    private int executeTime;
    private int retryTime;
    private String retryCode;
    private int timeout;
    private boolean canStop;
    /**
     * runByUserId and runByOrgId read 0 and runByLang reads null when never set; this class gives
     * those defaults no meaning of its own.
     */
    private long runByUserId;
    private long runByOrgId;
    private Lang runByLang;
    /**
     * The map is stored and returned by reference: getParams hands out the same map, so a caller's
     * changes to it show in this job and in any other holder of that map.
     */
    private Map<String, Object> params;
    private String strategy;
    /**
     * Starts as JAVA so a job built without a plugin type still names one. setPluginType(null)
     * replaces that default with null, and PluginType.getPluginType returns null for an unknown
     * name, so code that reads this field must handle null.
     */
    private PluginType pluginType = PluginType.JAVA;
    private String ksScriptId;
    /**
     * shardingParam holds one key and value pair and shareIndex one int; neither is checked
     * against routeMode here, so a RAMDOM job may still carry them.
     */
    private ShardingParam shardingParam;
    private int shareIndex;
    private boolean failNotify;
    private boolean successNotify;
    private String notifyType;
    /**
     * jobPrincipal and jobMsgReceiver are longs that read 0 when unset, and they are separate from
     * ScheduleMsgInfo's schPrincipal and msgreceiver.
     */
    private long jobPrincipal;
    private String caption;
    private long jobMsgReceiver;
    private boolean overTime;
    private boolean aborted;
    private String msgContent;
    private boolean runConcurrently;
    private boolean taskTrace;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getlName() {
        return lName;
    }

    public void setlName(String lName) {
        this.lName = lName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public RouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(RouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public ScheduleMsgInfo getScheduleMsgInfo() {
        return scheduleMsgInfo;
    }

    public void setScheduleMsgInfo(ScheduleMsgInfo scheduleMsgInfo) {
        this.scheduleMsgInfo = scheduleMsgInfo;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public boolean isFromScheduler() {
        return fromScheduler;
    }

    public void setFromScheduler(boolean fromScheduler) {
        this.fromScheduler = fromScheduler;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public String getRetryCode() {
        return retryCode;
    }

    public void setRetryCode(String retryCode) {
        this.retryCode = retryCode;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public String getKsScriptId() {
        return ksScriptId;
    }

    public void setKsScriptId(String ksScriptId) {
        this.ksScriptId = ksScriptId;
    }

    public ShardingParam getShardingParam() {
        return shardingParam;
    }

    public void setShardingParam(ShardingParam shardingParam) {
        this.shardingParam = shardingParam;
    }

    public int getShareIndex() {
        return shareIndex;
    }

    public void setShareIndex(int shareIndex) {
        this.shareIndex = shareIndex;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public long getJobPrincipal() {
        return jobPrincipal;
    }

    public void setJobPrincipal(long jobPrincipal) {
        this.jobPrincipal = jobPrincipal;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getJobMsgReceiver() {
        return jobMsgReceiver;
    }

    public void setJobMsgReceiver(long jobMsgReceiver) {
        this.jobMsgReceiver = jobMsgReceiver;
    }

    public boolean isOverTime() {
        return overTime;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public boolean isTaskTrace() {
        return taskTrace;
    }

    public void setTaskTrace(boolean taskTrace) {
        this.taskTrace = taskTrace;
    }

    @Override
    public String toString() {
        // Leaves out params, sharding, plugin and notification fields, so two jobs that differ
        // only there print alike in logs.
        return "JobInfo{id=" + id + ", number=" + number + ", appId=" + appId + ", jobType=" + jobType
                + ", taskId=" + taskId + ", scheduleId=" + scheduleId + "}";
    }
}
