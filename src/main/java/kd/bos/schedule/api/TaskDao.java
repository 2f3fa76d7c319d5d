package kd.bos.schedule.api;

import java.util.List;

/**
 * Storage of tasks (one row per dispatched run of a job).
 */
public interface TaskDao {

    /**
     * Looks up a single task; the list overload fetches many at once.
     */
    TaskInfo get(String taskId);

    List<TaskInfo> get(List<String> taskIds);

    void save(TaskInfo task);

    /**
     * The array form saves several tasks in one call, as JobDao.save does for jobs.
     */
    void save(TaskInfo[] tasks);

    /**
     * Marks the task to be stopped by its executor.
     */
    void setStop(String taskId);

    boolean updateStatus(String taskId, String status);

    boolean updateStatus(String taskId, String status, String statusDesc);

    void asynDeleteTaskByScheduleId(String scheduleId);

    void asynDeleteTaskByJobId(String jobId);
}
