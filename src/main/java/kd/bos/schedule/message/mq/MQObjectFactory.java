/*
 * When init is called, fills the factory's job, task and schedule DAOs with database
 * implementations and its sender with the MQ publisher. The executor is set separately through
 * setExecutor.
 */
package kd.bos.schedule.message.mq;

import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbJobDAO;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

/**
 * Database DAOs and a sender that publishes messages to the MQ.
 */
public class MQObjectFactory extends ObjectFactory {

    @Override
    public void init() {
        jobDao = new DbJobDAO();
        taskDao = new DbTaskDAO();
        scheduleDao = new DbScheduleDAO();
        messageSender = new MQMessageSender();
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
