/*
 * Sends schedule messages to executor nodes. Business and workflow feedback messages are written
 * to storage by udpateStorage; all others go out by ZooKeeper or MQ broadcast, chosen by
 * ZkConfig's message mode, with observability records collected before and after sending. Under MQ
 * the message is serialised to JSON and delivered to the onMessage method of
 * BROADCAST_RABBITMQ_CUSTOMER. A debug system property makes the broadcast include this node, and
 * in app-split deployments delivery is limited to nodes of the job's app.
 */
package kd.bos.schedule.server.broadcast;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.message.zk.ZkMessageSender;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.zk.ZkConfig;

public class BroadcastMessageSender extends AbstractMessageSender {

	//接收广播消息的类名
	public static final String BROADCAST_RABBITMQ_CUSTOMER =
			"kd.bos.schedule.executor.BroadcastRabbitmqCustomer";
	private static Log log = LogFactory.getLog(BroadcastMessageSender.class);
	public static final String BROADCAST_DEBUG_KEY =
			"is_schedule_debug_broadcast";

	/**
	 * 广播模式只能发送消息到 zk或者 MQ，反馈消息直接入库
	 */
	@Override
	public void send(MessageInfo message) throws KDException {
		SerializationUtils.toJsonString(message);
		MessageType msgType = message.getMessageType();
		//反馈消息直接入库
		if (msgType == MessageType.BIZ_TASK_FEEDBACK || msgType == MessageType.WorkFlow_TASK_FEEDBACK) {
			udpateStorage(message);
		} else {
			SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Server",
					"beginSendMQ", message);
			// Mode is compared ignoring case; a mode that is neither ZooKeeper nor MQ sends
			// nothing and goes on to the sendMQSuccess record.
			if ("ZooKeeper".equalsIgnoreCase(ZkConfig.getMessageMode())) {
				ZkMessageSender sender = new ZkMessageSender();
				sender.setZooKeeper();
				sender.broadcastMsg(message);

			} else if ("MQ".equalsIgnoreCase(ZkConfig.getMessageMode())) {
				// The debug flag is read from system properties on every send and defaults to
				// false.
				if (Boolean.parseBoolean(System.getProperty(BROADCAST_DEBUG_KEY, "false"))) {
					// 1.调试模式：广播到包括本节点在内的所有节点
					BroadcastService.broadcastMessageContainSelf(BROADCAST_RABBITMQ_CUSTOMER, "onMessage", new Object[]{SerializationUtils.toJsonString(message)});
				} else {
					// 2.广播消息
					if (Instance.isAppSplit()) {
						// Targets only nodes serving the job's app id, so the message must carry
						// JobInfo.
						JobInfo job = message.getJobInfo();
						String appId = job.getAppId();
						// 指定APPID的广播消息
						BroadcastService.broadcastMessageWithApp(appId, BROADCAST_RABBITMQ_CUSTOMER,
								"onMessage", new Object[]{SerializationUtils.toJsonString(message)});
					} else {
						BroadcastService.broadcastMessage(BROADCAST_RABBITMQ_CUSTOMER,
								"onMessage", new Object[]{SerializationUtils.toJsonString(message)});
					}

				}
			}
			SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Server",
					"sendMQSuccess", message);
		}
	}
}
