package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

/**
 * Runs a job's task for one plugin type and returns the task it ran.
 */
public interface TaskHandler {

    /**
     * handler gives access to the object factory, and so to the DAOs and the message sender.
     */
    Task execute(RequestContext rc, MessageInfo message, JobInfo job, AbstractJobHandler handler);
}
