package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

/**
 * Takes a job message on this node and runs it; the acker may be null.
 */
public interface Executor {

    /**
     * Callers may pass a null acker, so implementations must check it before acknowledging.
     */
    void processMessage(MessageInfo message, MessageAcker acker);
}
