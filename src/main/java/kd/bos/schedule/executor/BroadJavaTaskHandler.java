package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskHandler;

/**
 * Task handler of Java broadcast jobs: runs the job's task class on this node.
 */
public class BroadJavaTaskHandler implements TaskHandler {

    @Override
    public Task execute(RequestContext rc, MessageInfo message, JobInfo job, AbstractJobHandler handler) {
        // The message's task id is used when it is not blank. An empty or whitespace id falls back
        // to the job's task id.
        String taskId = StringUtils.isNotBlank(message.getTaskId()) ? message.getTaskId() : job.getTaskId();
        return JavaTaskRunner.run(rc, job, taskId);
    }
}
