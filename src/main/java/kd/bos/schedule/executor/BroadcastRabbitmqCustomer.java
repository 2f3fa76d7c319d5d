/*
 * Turns a JSON broadcast message into a MessageInfo and hands it to this node's started
 * BroadcastExecutor. When no such executor is running, the message is dropped with a warning.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.server.broadcast.BroadcastExecutor;

/**
 * Receiver of broadcast job messages on a node: hands each one to the node's running
 * BroadcastExecutor.
 */
public class BroadcastRabbitmqCustomer {

    private static final Log log = LogFactory.getLog(BroadcastRabbitmqCustomer.class);

    public void onMessage(String message) {
        MessageInfo messageInfo = SerializationUtils.fromJsonString(message, MessageInfo.class);
        // This is null until a BroadcastExecutor has called start, and null again once its stop
        // removes it from the started services.
        BroadcastExecutor executor = AbstractService.getStartedService(BroadcastExecutor.class);
        if (executor == null) {
            log.warn("Schedule***no BroadcastExecutor running on this node, broadcast message dropped, taskId={}",
                    messageInfo.getTaskId());
            return;
        }
        executor.processMessage(messageInfo, null);
    }
}
