/*
 * Holds one schedule message as a mutable bean whose getters and setters read and write fields
 * directly. The message's own taskId is separate from jobInfo's taskId, and nothing here keeps the
 * two equal. Likewise, jobInfo and taskResult may both be set or both be null.
 */
package kd.bos.schedule.api;

/**
 * A schedule message: a job to run (jobInfo) or a task's feedback (taskResult), for one account.
 */
public class MessageInfo {

    private String id;
    private String taskId;
    private String tenantId;
    private String accountId;
    private String userId;
    /**
     * Null unless set; nothing here checks that messageType agrees with which of jobInfo or
     * taskResult is filled.
     */
    private MessageType messageType;
    private String target;
    private String flag;
    private String instanceId;
    private JobInfo jobInfo;
    private TaskResult taskResult;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    /**
     * The task result carried by a feedback or status message, null on a job message.
     */
    public TaskResult fectchTaskResult() {
        // Reads the same field as getTaskResult, so the two always return the same object.
        return taskResult;
    }

    @Override
    public String toString() {
        // Prints ids, type and target only; jobInfo, taskResult, userId, flag and instanceId are
        // left out.
        return "MessageInfo{id=" + id + ", taskId=" + taskId + ", messageType=" + messageType
                + ", tenantId=" + tenantId + ", accountId=" + accountId + ", target=" + target + "}";
    }
}
