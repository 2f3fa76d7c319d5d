package kd.bos.schedule.server.next;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.server.ScheduleJobDispatchWorker;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.threads.ThreadPools;

/**
 * Runs one dispatch worker per queue of the trigger; each takes the pulses the monitor puts in its
 * queue and dispatches their jobs.
 */
public class ScheduleJobNextDispatchManager {

    private static final Log logger = LogFactory.getLog(ScheduleJobNextDispatchManager.class);

    private final ScheduleVisitor visitor;

    /**
     * The queues the workers were started on; kept because the trigger drops its list on stop.
     */
    private final List<LinkedBlockingQueue> queues = new ArrayList<>();

    public ScheduleJobNextDispatchManager(ScheduleVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Starts one worker per queue, each on a thread of its own.
     */
    public synchronized void start() {
        List<LinkedBlockingQueue> serverQueues = visitor.getServerQueues();
        // With no queues nothing starts, and a later stop has nothing to signal.
        if (serverQueues == null || serverQueues.isEmpty()) {
            logger.info("Schedule***ScheduleJobNextDispatchManager has no queue, no dispatch worker started");
            return;
        }
        for (int i = 0; i < serverQueues.size(); i++) {
            LinkedBlockingQueue queue = serverQueues.get(i);
            // Worker names follow the queue index, e.g. BOSSchedule-DispatchWorker-0 for the first
            // queue.
            String name = "BOSSchedule-DispatchWorker-" + i;
            ThreadPools.executeOnce(name, new ScheduleJobDispatchWorker(queue, name));
            // Recorded only after its worker was handed off, so stop signals only queues that have
            // a worker.
            queues.add(queue);
        }
        logger.info("Schedule***ScheduleJobNextDispatchManager started {} dispatch workers", queues.size());
    }

    /**
     * Ends the workers: each gets a stop pulse in its queue.
     */
    @SuppressWarnings("unchecked")
    public synchronized void stop() {
        for (LinkedBlockingQueue queue : queues) {
            try {
                // Queued behind the pulses already waiting, so a worker dispatches those before it
                // ends. put waits while the queue is full.
                queue.put(TimerPulse.stopPulse());
            } catch (InterruptedException e) {
                // Restores the flag for the caller. Queues after this one get no stop pulse.
                Thread.currentThread().interrupt();
                logger.error("Schedule***ScheduleJobNextDispatchManager interrupted while stopping", e);
                break;
            }
        }
        logger.info("Schedule***ScheduleJobNextDispatchManager stopped {} dispatch workers", queues.size());
        // Cleared so a second stop sends no more pulses and a later start begins empty.
        queues.clear();
    }
}
