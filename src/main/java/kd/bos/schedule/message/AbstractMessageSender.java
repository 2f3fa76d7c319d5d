package kd.bos.schedule.message;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

/**
 * Sends the dispatcher's messages; subclasses choose the channel.
 */
public abstract class AbstractMessageSender {

    private static final Log log = LogFactory.getLog(AbstractMessageSender.class);

    public abstract void send(MessageInfo message);

    /**
     * Sends each message; the result holds 1 for a message sent and 0 for one that failed.
     */
    public int[] send(List<MessageInfo> messages) {
        // Int slots start at 0, so a failed send leaves 0 without any write. An empty list gives
        // an empty array.
        int[] result = new int[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            try {
                send(messages.get(i));
                result[i] = 1;
            } catch (Exception e) {
                log.error("Schedule***send message error, index " + i + " of " + messages.size(), e);
            }
        }
        return result;
    }

    /**
     * Sends a task's feedback (its result) to whoever follows the task.
     */
    public void sendNotify(MessageInfo message) {
        log.info("Schedule***send notify, taskId={}, messageType={}", message.getTaskId(), message.getMessageType());
        // Unlike the list send, an exception from the channel reaches the caller here.
        send(message);
    }

    /**
     * Stores the status a feedback message carries on its task row.
     */
    protected void udpateStorage(MessageInfo message) {
        TaskResult taskResult = message.fectchTaskResult();
        if (taskResult == null) {
            log.warn("Schedule***feedback without task result, taskId={}", message.getTaskId());
            return;
        }
        // false means no task row matched the id. This is only logged, never raised.
        boolean updated = new DbTaskDAO().updateStatus(message.getTaskId(), taskResult.getStatus(), taskResult.getStatusDesc());
        if (!updated) {
            log.warn("Schedule***feedback for unknown task, taskId={}, status={}", message.getTaskId(), taskResult.getStatus());
        }
    }
}
