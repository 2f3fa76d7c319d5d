package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

/**
 * Handles one type of schedule message on an executor.
 */
public interface MessageHandler {

    /**
     * Until this is called, AbstractJobHandler.getObjectFactory() returns null.
     */
    void setObjectFactory(ObjectFactory objectFactory);

    void execute(RequestContext rc, MessageInfo message, JobInfo job);
}
