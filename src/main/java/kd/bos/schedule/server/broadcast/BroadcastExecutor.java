/*
 * Runs broadcast job messages by finding the handlers registered for the message's type and
 * submitting one JobProcessor per handler to that type's thread pool. Handlers are kept two ways:
 * registered instances, reused for every message, and registered classes, of which
 * getMessageHandler makes a fresh instance on each lookup. The constructor registers
 * BroadcastJobHandler as the class for BROADCASTJOB. With the MQ message mode, createObjectFactory
 * returns an MQObjectFactory tied to this executor; other modes give null.
 */
package kd.bos.schedule.server.broadcast;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.SchThreadPoolWrapper;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;

/**
 * Description 广播任务执行器
 */
public class BroadcastExecutor extends AbstractService implements Executor {

	private static Log log = LogFactory.getLog(BroadcastExecutor.class);
	/**
	 * Handler instances per message type; one instance serves every message of its type.
	 */
	protected Map<MessageType, List<MessageHandler>> messageHandlePool =
			new EnumMap<>(MessageType.class);
	/**
	 * Handler classes per message type; each lookup creates new instances from them.
	 */
	protected Map<MessageType, List<Class<? extends MessageHandler>>> messageHandleClassPool =
			new EnumMap<>(MessageType.class);

	public BroadcastExecutor() {
		registHandler(MessageType.BROADCASTJOB, BroadcastJobHandler.class);
	}

	/**
	 * 注册一个实现了 Handler 接口的消息处理器
	 */
	public void registHandler(MessageType messageType, MessageHandler handler) {
		log.info("Schedule***handler在执行中注册：" + handler.getClass().getSimpleName());
		// The handler receives the factory current at registration; processMessage sets it again
		// before each run.
		handler.setObjectFactory(objectFactory);
		List<MessageHandler> messageHandlers = messageHandlePool.get(messageType);
		if (messageHandlers != null) {
			// contains uses equals, so registering an equal handler twice keeps one entry.
			if (!messageHandlers.contains(handler)) {
				messageHandlers.add(handler);
			}
		} else {
			messageHandlers = new ArrayList<>();
			messageHandlers.add(handler);
			messageHandlePool.put(messageType, messageHandlers);
		}
	}

	public void unRegistHandler(MessageType messageType, MessageHandler handler) {
		List<MessageHandler> messageHandlers = messageHandlePool.get(messageType);
		if (messageHandlers != null) {
			messageHandlers.remove(handler);
		}
	}

	public void registHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		log.info("Schedule***handler在执行中注册：" + handlerClass.getSimpleName());
		List<Class<? extends MessageHandler>> handlerList = messageHandleClassPool.get(messageType);
		if (handlerList != null) {
			if (!handlerList.contains(handlerClass)) {
				handlerList.add(handlerClass);
			}
		} else {
			handlerList = new ArrayList<>();
			handlerList.add(handlerClass);
			messageHandleClassPool.put(messageType, handlerList);
		}
	}

	public void unRegistHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		List<Class<? extends MessageHandler>> handlerList = messageHandleClassPool.get(messageType);
		if (handlerList != null) {
			handlerList.remove(handlerClass);
		}
	}

	/**
	 * Class-based handlers come first, then registered instances; a class that fails to
	 * instantiate is logged and left out. For example, one class plus two instances yields three
	 * handlers and so three JobProcessors.
	 */
	public List<MessageHandler> getMessageHandler(MessageType messageType) {
		List<MessageHandler> handlerList = new ArrayList<>();
		List<Class<? extends MessageHandler>> messageHanderClasses = messageHandleClassPool.get(messageType);
		if (messageHanderClasses != null) {
			for (Class<? extends MessageHandler> clazz : messageHanderClasses) {
				try {
					handlerList.add(TypesContainer.createInstance(clazz));
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
		if (messageHandlePool.get(messageType) != null) {
			handlerList.addAll(messageHandlePool.get(messageType));
		}
		return handlerList;
	}

	@Override
	public void processMessage(MessageInfo message, MessageAcker acker) {
		// Each handler gets a JobProcessor of its own, so handlers queued but not yet run keep
		// their own handler and message.
		List<MessageHandler> messageHandlers = getMessageHandler(message.getMessageType());
		if (messageHandlers.isEmpty()) {
			// The message is not run; an observability record "haveNoMessageHandlers" is collected
			// for its tenant and account instead.
			log.error("Schedule***没有注册对应的handler,无法处理这个类型的消息:" + message);
			SchObservableCollectData.collectData(message.getTenantId(),
					message.getAccountId(), "Client",
					"haveNoMessageHandlers", message);
		} else {
			for (MessageHandler handler : messageHandlers) {
				JobProcessor jobProc = new JobProcessor();
				jobProc.setObjectFactory(objectFactory);
				handler.setObjectFactory(getObjectFactory());
				//设置工作器需要的处理器
				jobProc.setHandler(handler);
				//传递消息到具体的处理器
				jobProc.setMessage(message);
				//获取任务的线程池
				SchThreadPoolWrapper executorPool = getThreadPool(message.getMessageType());
				//执行任务
				executorPool.execute(jobProc);
			}
		}
	}

	protected ObjectFactory createObjectFactory(String messageMode) {
		// Matching ignores case, so "mq" also yields the MQ factory; any other mode returns null.
		if (messageMode.equalsIgnoreCase("MQ")) {
			MQObjectFactory mqObjectFactory = new MQObjectFactory();
			mqObjectFactory.setExecutor(this);
			return mqObjectFactory;
		}
		return null;
	}

	public String getName() {
		return "BroadcastExecutor service";
	}

	/**
	 * Replaces the factory used by later processMessage calls.
	 */
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}
}
