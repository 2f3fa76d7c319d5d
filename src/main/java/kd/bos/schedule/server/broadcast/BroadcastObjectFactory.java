/*
 * Object factory for sharding-broadcast jobs: init fills the inherited job, task and plan DAOs
 * with database-backed ones and sets a broadcast message sender.
 */
package kd.bos.schedule.server.broadcast;

import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbJobDAO;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

/**
 * Database DAOs and the broadcast sender, for SHARDINGBROADCAST jobs.
 */
public class BroadcastObjectFactory extends ObjectFactory {

    @Override
    public void init() {
        jobDao = new DbJobDAO();
        taskDao = new DbTaskDAO();
        scheduleDao = new DbScheduleDAO();
        // Unlike the realtime factory, no executor is assigned here.
        messageSender = new BroadcastMessageSender();
    }
}
