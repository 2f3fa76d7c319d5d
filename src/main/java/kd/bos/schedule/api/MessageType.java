package kd.bos.schedule.api;

/**
 * Type of a schedule message: job messages of each job kind, and the task feedback messages.
 */
public enum MessageType {
    /**
     * WorkFlow_TASK_FEEDBACK is mixed case. valueOf is case sensitive, so "WORKFLOW_TASK_FEEDBACK"
     * matches none.
     */
    BIZJOB, WORKFLOWJOB, REALTIMEJOB, BROADCASTJOB, BIZ_TASK_FEEDBACK, WorkFlow_TASK_FEEDBACK
}
