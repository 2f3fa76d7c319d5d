package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A job's task class: created by class name for each run and given its task id first.
 */
public interface Task {

    void execute(RequestContext rc, Map<String, Object> param) throws KDException;

    void stop() throws KDException;

    /**
     * Runs on each new instance before execute. An instance is not reused across runs.
     */
    void setTaskId(String taskId);
}
