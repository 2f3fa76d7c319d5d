/*
 * Publishes a message as JSON to a local queue named after its message type. Batch sends and
 * notifies reach this method through the base class.
 */
package kd.bos.schedule.message.mq;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.LocalQueues;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.message.AbstractMessageSender;

/**
 * Publishes each message as JSON to the queue of its message type.
 */
public class MQMessageSender extends AbstractMessageSender {

    private static final Log log = LogFactory.getLog(MQMessageSender.class);
    public static final String QUEUE_PREFIX = "schedule_";

    @Override
    public void send(MessageInfo message) {
        // The queue name is the prefix plus the type's string form, so each message type has its
        // own queue.
        String queueName = QUEUE_PREFIX + message.getMessageType();
        LocalQueues.publish(queueName, SerializationUtils.toJsonString(message));
        log.debug("Schedule***message published, queue={}, taskId={}", queueName, message.getTaskId());
    }
}
