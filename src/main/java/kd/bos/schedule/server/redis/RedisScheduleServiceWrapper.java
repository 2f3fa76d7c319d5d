/*
 * Runs master election for the schedule server on a distributed lock instead of ZooKeeper. The
 * Elector thread polls tryTakeLock, and while it holds the lock it blocks inside the service's
 * takeLeadership and keepHeartbeat. keepAlive, tryTakeLock and releaseLock synchronize on the
 * wrapper, so masterLock is the single shared state and is non-null exactly while this node leads.
 * Release can come from the elector's finally block, from stop or stopLeader, or from closing the
 * elector. Whichever comes first clears the field, and later calls find null and do nothing.
 */
package kd.bos.schedule.server.redis;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.server.ExecutorResourceManager;
import kd.bos.schedule.server.SchElectorWrapper;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.ScheduleServiceWrapper;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Master election through the distributed lock: an elector thread tries the master lock every
 * self-check period; the holder runs the service's takeLeadership and then its heartbeat, and
 * frees the lock when that returns, on stopLeader() or on stop().
 */
public class RedisScheduleServiceWrapper implements ScheduleServiceWrapper {

    private static final Log log = LogFactory.getLog(RedisScheduleServiceWrapper.class);
    private static final String MASTER_LOCK_KEY = "BOSSchedule_master_lock";

    private final ScheduleService service;
    // the master lock while this node holds it
    private DLock masterLock = null;

    public RedisScheduleServiceWrapper(ScheduleService service) {
        this.service = service;
    }

    @Override
    public SchElectorWrapper initElector() {
        return new Elector();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public synchronized boolean keepAlive() throws Exception {
        return masterLock != null;
    }

    @Override
    public ExecutorResourceManager initExecutorResourceMrg() {
        return new ExecutorResourceManager();
    }

    @Override
    public void stop() {
        releaseLock();
    }

    @Override
    public void stopLeader() {
        releaseLock();
    }

    /**
     * A new DLock is created for each attempt. When tryLock fails that instance is dropped, and
     * masterLock stays null.
     */
    private synchronized boolean tryTakeLock() {
        if (masterLock == null) {
            DLock lock = DLock.create(MASTER_LOCK_KEY);
            if (lock.tryLock()) {
                masterLock = lock;
            }
        }
        // Holding the lock already also returns true, without a second tryLock.
        return masterLock != null;
    }

    private synchronized void releaseLock() {
        if (masterLock != null) {
            masterLock.unlock();
            // Clearing the field inside the same synchronized block lets a second release from
            // another path skip unlock.
            masterLock = null;
            log.info("Schedule***master lock released");
        }
    }

    private final class Elector implements SchElectorWrapper, Runnable {
        private volatile boolean running = false;
        private Thread thread = null;

        @Override
        public synchronized void start() {
            // thread is never reset, so after close a second start does nothing and the elector
            // cannot be restarted.
            if (thread != null) {
                return;
            }
            running = true;
            thread = new Thread(this, "BOSSchedule-MasterLockElector");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public synchronized void close() {
            running = false;
            if (thread != null) {
                // The interrupt wakes the sleep, and run returns through the InterruptedException
                // branch.
                thread.interrupt();
            }
            releaseLock();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    if (tryTakeLock()) {
                        log.info("Schedule***master lock taken by " + ZkConfig.getHostIpAddress());
                        try {
                            service.takeLeadership();
                            service.keepHeartbeat();
                        } finally {
                            // When takeLeadership or keepHeartbeat returns or throws, leadership
                            // ends and the lock is freed.
                            releaseLock();
                        }
                    }
                    // The wait is in seconds, so a self-check of 5 sleeps 5000 ms between
                    // attempts.
                    Thread.sleep(ZkConfig.getSelfCheck() * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (RuntimeException e) {
                    log.error("Schedule***master lock election error", e);
                }
            }
        }
    }
}
