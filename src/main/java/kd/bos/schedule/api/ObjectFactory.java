/*
 * Holds the DAOs, message sender and executor in protected fields that a subclass assigns, in
 * init() or elsewhere. Each getter returns whatever was assigned, and null before the subclass
 * assigns it.
 */
package kd.bos.schedule.api;

import kd.bos.schedule.message.AbstractMessageSender;

/**
 * The DAOs, message sender and executor of one message mode; init() creates them.
 */
public abstract class ObjectFactory {

    protected JobDao jobDao;
    protected TaskDao taskDao;
    protected ScheduleDao scheduleDao;
    protected AbstractMessageSender messageSender;
    protected Executor executor;

    public abstract void init();

    public JobDao getJobDao() {
        return jobDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public ScheduleDao getScheduleDao() {
        return scheduleDao;
    }

    public AbstractMessageSender getMessageSender() {
        return messageSender;
    }

    public Executor getExecutor() {
        return executor;
    }
}
