package kd.bos.schedule.message.zk;

import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Sends messages through ZooKeeper nodes (ZooKeeper message mode).
 */
public class ZkMessageSender {

    private static final Log log = LogFactory.getLog(ZkMessageSender.class);
    private ActiveKeyValueStore zkStore;

    /**
     * This must be called before broadcastMsg; until then zkStore is null.
     */
    public void setZooKeeper() {
        this.zkStore = ActiveKeyValueStore.create();
    }

    /**
     * Writes the message as JSON to a node named by its id under the broadcast path.
     */
    public void broadcastMsg(MessageInfo message) {
        // Each message gets its own node, named by its id. A blank id gets a random UUID instead.
        String node = StringUtils.isNotBlank(message.getId()) ? message.getId() : UUID.randomUUID().toString();
        String path = ZkConfig.getBroadcastMessagePath() + "/" + node;
        zkStore.write(path, SerializationUtils.toJsonString(message));
        log.info("Schedule***broadcast message written, path={}, taskId={}", path, message.getTaskId());
    }
}
