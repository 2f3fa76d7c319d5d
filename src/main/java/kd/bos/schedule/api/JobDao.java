package kd.bos.schedule.api;

import java.util.Set;

/**
 * Storage of jobs.
 */
public interface JobDao {

    /**
     * Checks a single id; the array overload answers many ids in one call.
     */
    boolean isExist(String jobId);

    /**
     * The ids among jobIds that are stored.
     */
    Set<String> isExist(String[] jobIds);

    void save(JobInfo job);

    void save(JobInfo[] jobs);

    JobInfo get(String jobId);

    boolean delete(String jobId);

    void enableJob(String jobId);

    void disableJob(String jobId);
}
