package kd.bos.schedule.api;

import java.util.List;

/**
 * Result of a batch dispatch: the task ids made, and the indexes (in the given array) of the jobs
 * that failed to be sent.
 */
public class JobDispatchBatchResult {

    private List<String> taskIds;
    /**
     * Indexes into the jobArray given to dispatchBatch, e.g. [1, 3] means the second and fourth
     * jobs failed to send.
     */
    private List<Integer> failTaskIndexs;

    public JobDispatchBatchResult() {
    }

    /**
     * Keeps the given lists as they are, without copying.
     */
    public JobDispatchBatchResult(List<String> taskIds, List<Integer> failTaskIndexs) {
        this.taskIds = taskIds;
        this.failTaskIndexs = failTaskIndexs;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public List<Integer> getFailTaskIndexs() {
        return failTaskIndexs;
    }

    public void setFailTaskIndexs(List<Integer> failTaskIndexs) {
        this.failTaskIndexs = failTaskIndexs;
    }
}
