/*
 * Hooks that a schedule service supplies: its elector, name, liveness check and executor resource
 * manager; stop and stopLeader do nothing by default.
 */
package kd.bos.schedule.server;

public interface ScheduleServiceWrapper {

    public SchElectorWrapper initElector();

    public String getName();

    public default void stop() {

    }

    public boolean keepAlive() throws Exception;

    public ExecutorResourceManager initExecutorResourceMrg();

    public default void stopLeader() {

    }
}
