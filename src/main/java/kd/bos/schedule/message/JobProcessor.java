/*
 * Runs one message on a pool thread. The caller sets the object factory, handler and message
 * first. Then run builds a request context from the message's tenant, account and user, gives the
 * handler the factory if one was set, and executes it. Any failure is logged, and the thread's
 * earlier request context is restored afterwards.
 */
package kd.bos.schedule.message;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.utils.RequestContextUtils;

/**
 * Runs a message's handler on a pool thread under the message's tenant, account and user.
 */
public class JobProcessor implements Runnable {

    private static final Log log = LogFactory.getLog(JobProcessor.class);

    private ObjectFactory objectFactory;
    private MessageHandler handler;
    private MessageInfo message;

    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void setMessage(MessageInfo message) {
        this.message = message;
    }

    /**
     * Key of the distributed lock a job holds while it runs, per account and job.
     */
    public static String getJobLockKey(JobInfo job) {
        // The key depends on the caller's request context, which is why JavaTaskRunner sets the
        // context before asking for the lock key.
        RequestContext rc = RequestContext.get();
        String accountId = rc == null ? null : rc.getAccountId();
        return "schedule_joblock_" + accountId + "_" + job.getId();
    }

    @Override
    public void run() {
        // The fields are copied to locals first, so the whole run works with the handler and
        // message seen when it started.
        MessageHandler curHandler = handler;
        MessageInfo curMessage = message;
        RequestContext previous = RequestContext.get();
        try {
            RequestContextUtils.createRequestContext(curMessage.getTenantId(), curMessage.getAccountId(), curMessage.getUserId());
            if (objectFactory != null) {
                curHandler.setObjectFactory(objectFactory);
            }
            curHandler.execute(RequestContext.get(), curMessage, curMessage.getJobInfo());
        } catch (Throwable t) {
            log.error("Schedule***job processor error, taskId=" + curMessage.getTaskId() + ", handler="
                    + curHandler.getClass().getName(), t);
        } finally {
            // Restoring the earlier context stops a pooled thread from carrying this message's
            // tenant and user into the next task it runs.
            RequestContext.set(previous);
        }
    }
}
