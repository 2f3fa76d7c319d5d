package kd.bos.schedule.api;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.exception.KDException;

/**
 * Dispatches jobs, manages their tasks, jobs and plans, and computes plan run times.
 */
public interface JobDispatcher {

    /**
     * Sends the job and returns its task id (null for a broadcast job).
     */
    String dispatch(JobInfo jobInfo) throws KDException;

    /**
     * Takes only a job id; the other overload takes the whole JobInfo.
     */
    String dispatch(String jobId) throws KDException;

    /**
     * Unlike dispatch, declares no KDException. Failed sends come back as indexes into jobArray.
     */
    JobDispatchBatchResult dispatchBatch(JobInfo[] jobArray);

    void stopTask(String taskId);

    TaskInfo queryTask(String taskId);

    List<TaskInfo> queryTask(List<String> taskIds);

    void reScheduledTask(String taskId);

    void resetReadyTask(String taskId);

    void abortTask(String taskId);

    int[] countNumOfExecute(String[] scheduleArray, Date endDate);

    List<ZonedDateTime[]> timelistOfExecute(String[] scheduleArray, Date endDate);

    ZonedDateTime[] nextExecuteTime(String[] scheduleArray);

    String createJob(JobInfo jobInfo);

    boolean deleteJob(String jobId);

    String createPlan(PlanInfo planInfo);

    String updatePlan(PlanInfo planInfo);

    boolean deletePlan(String scheduleId);
}
