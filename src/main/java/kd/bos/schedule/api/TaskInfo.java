/*
 * Holds one task record as a mutable bean whose getters and setters read and write fields
 * directly. It has no checks and no toString, equals or hashCode of its own. TaskDao saves and
 * returns it, and JobDispatcher.queryTask hands it back to callers. Unset numbers read 0 and unset
 * strings and jobType read null, so a time never set must be told apart from a real one.
 */
package kd.bos.schedule.api;

/**
 * A task: one dispatched run of a job, with its status and times (epoch milliseconds).
 */
public class TaskInfo {

    private String id;
    /**
     * Typed Object, so any value can be stored here; readers must check and cast the type
     * themselves.
     */
    private Object data;
    private long dispachTime;
    private long endTime;
    private String jobId;
    private String scheduleId;
    /**
     * A plain int with no range check.
     */
    private int progress;
    /**
     * A free string; nothing here fixes its format.
     */
    private String runAt;
    private long runTime;
    /**
     * status and statusDesc are strings, as TaskDao.updateStatus takes them, and this class
     * enforces no set of allowed values.
     */
    private String status;
    private String statusDesc;
    private int timeOut;
    private int retryTime;
    private long groupId;
    private int excuteTime;
    /**
     * Kept as a String here while JobInfo holds a RouteMode enum, so copying between the two needs
     * a conversion in each direction.
     */
    private String routeMode;
    private String retryCode;
    private boolean canStop;
    /**
     * instanceId, appid and messageId are plain strings; nothing here ties messageId to a
     * MessageInfo id.
     */
    private String instanceId;
    private String appid;
    /**
     * Uses the same JobType enum as JobInfo, so it copies across without conversion; it reads null
     * when unset.
     */
    private JobType jobType;
    private String messageId;
    /**
     * Like dispachTime, runTime and endTime, a long that reads 0 when never set.
     */
    private long scheduleTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getRunAt() {
        return runAt;
    }

    public void setRunAt(String runAt) {
        this.runAt = runAt;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(int excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(String routeMode) {
        this.routeMode = routeMode;
    }

    public String getRetryCode() {
        return retryCode;
    }

    public void setRetryCode(String retryCode) {
        this.retryCode = retryCode;
    }

    public boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }
}
