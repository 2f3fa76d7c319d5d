package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.message.JobProcessor;

/**
 * Runs a Java job on the calling thread: creates the job's task class and calls its execute with
 * the job's params. A job of the wait-before-task strategy holds its job lock while it runs and is
 * refused while another run holds it. Shared by broadcast and realtime execution.
 */
public class JavaTaskRunner {

    private JavaTaskRunner() {
    }

    public static Task run(RequestContext rc, JobInfo job, String taskId) {
        // The context is set on the calling thread before the task class is created, so its
        // constructor and execute both see it.
        RequestContext.set(rc);
        Task task = TypesContainer.createInstance(job.getTaskClassname());
        task.setTaskId(taskId);
        DLock jobLock = null;
        if (StrategyType.WAITBEFORETASK.getValue().equals(job.getStrategy())) {
            jobLock = DLock.create(JobProcessor.getJobLockKey(job));
            // tryLock does not wait. A concurrent run of the same job in the same account fails at
            // once rather than queuing.
            if (!jobLock.tryLock()) {
                throw new KDException(new ErrorCode("TASK_JOB_RUNNING", "Job %s is still running."), job.getNumber());
            }
        }
        try {
            // A job without params gets an empty map, so task code gets a map, never null.
            Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
            task.execute(rc, params);
            return task;
        } finally {
            // The lock is taken only for the wait-before-task strategy. It is released whether
            // execute returns or throws.
            if (jobLock != null) {
                jobLock.unlock();
            }
        }
    }
}
