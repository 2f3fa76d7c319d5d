/*
 * Writes each master-type event to the info log, but only between init and stop and while
 * ScheduleService reports this node as leader; other events are dropped.
 */
package kd.bos.schedule.server.next.observable.filter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.next.observable.IObservableDataFilter;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.server.ScheduleService;

/**
 * Logs the schedule server's events while it is started and this node is the schedule master.
 */
public class MasterServerStatusFilter implements IObservableDataFilter {

    private static final Log logger = LogFactory.getLog(MasterServerStatusFilter.class);
    /**
     * Volatile so a change made by init or stop is seen by threads calling filter.
     */
    private volatile boolean started = false;

    @Override
    public String getType() {
        // Matches the type ObservableModel.getType gives to events whose source is "Server".
        return ObservableModel.TYPE_MASTER;
    }

    @Override
    public void init() {
        started = true;
        logger.info("Schedule***MasterServerStatusFilter started");
    }

    @Override
    public void stop() {
        started = false;
        logger.info("Schedule***MasterServerStatusFilter stopped");
    }

    @Override
    public void filter(ObservableModel model) {
        if (started && isLeader()) {
            logger.info("Schedule***observable {}", model);
        }
    }

    private boolean isLeader() {
        ScheduleService service = ScheduleService.getInstance();
        // Before the service exists, the node counts as not leader, so nothing is logged.
        return service != null && service.isLeader();
    }
}
