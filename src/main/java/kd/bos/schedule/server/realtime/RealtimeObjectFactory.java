package kd.bos.schedule.server.realtime;

import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbJobDAO;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.mq.MQMessageSender;

/**
 * Database DAOs, the MQ sender for realtime jobs sent to executors, and an executor that runs a
 * realtime job on this node.
 */
public class RealtimeObjectFactory extends ObjectFactory {

    @Override
    public void init() {
        jobDao = new DbJobDAO();
        taskDao = new DbTaskDAO();
        scheduleDao = new DbScheduleDAO();
        messageSender = new MQMessageSender();
        // Unlike the broadcast factory, this one also runs realtime jobs on this node.
        executor = new RealtimeExecutor();
    }
}
