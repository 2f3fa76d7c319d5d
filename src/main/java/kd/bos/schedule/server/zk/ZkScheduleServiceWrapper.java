/*
 * Runs master election for the schedule server through a ZooKeeper LeaderSelector built on the
 * shared Curator client. Curator calls takeLeadership on one node at a time, and that node leads
 * until the call returns. autoRequeue then puts it back in line. Connection loss first notifies
 * the service and then lets the adapter cancel the leadership. keepAlive reads the most recently
 * built selector, so it reports leadership only after initElector has run.
 */
package kd.bos.schedule.server.zk;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.server.ExecutorResourceManager;
import kd.bos.schedule.server.SchElectorWrapper;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.ScheduleServiceWrapper;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.curator.framework.state.ConnectionState;

/**
 * Master election through a Curator LeaderSelector. The leader runs the service's takeLeadership
 * and then its heartbeat; when that returns the leadership is given up and the selector queues
 * again.
 */
public class ZkScheduleServiceWrapper implements ScheduleServiceWrapper {

    private static final Log log = LogFactory.getLog(ZkScheduleServiceWrapper.class);

    private final ScheduleService service;
    private volatile LeaderSelector selector;

    public ZkScheduleServiceWrapper(ScheduleService service) {
        this.service = service;
    }

    @Override
    public SchElectorWrapper initElector() {
        // All stores for one ZooKeeper address share one started client, so this selector shares
        // its session with other users of the store.
        CuratorFramework client = ActiveKeyValueStore.create().getCuratorFramework();
        LeaderSelector leaderSelector = new LeaderSelector(client, ZkConfig.getLeaderPath(), new LeaderSelectorListenerAdapter() {
            @Override
            public void takeLeadership(CuratorFramework curator) {
                log.info("Schedule***zookeeper leadership taken by " + ZkConfig.getHostIpAddress());
                service.takeLeadership();
                service.keepHeartbeat();
                log.info("Schedule***zookeeper leadership given up by " + ZkConfig.getHostIpAddress());
            }

            @Override
            public void stateChanged(CuratorFramework curator, ConnectionState newState) {
                if (newState == ConnectionState.SUSPENDED || newState == ConnectionState.LOST) {
                    log.info("Schedule***zookeeper connection " + newState);
                    try {
                        service.stateChanged();
                    } catch (RuntimeException e) {
                        log.error("Schedule***stateChanged error", e);
                    }
                }
                // cancels the leadership on SUSPENDED and LOST
                super.stateChanged(curator, newState);
            }
        });
        leaderSelector.setId(ZkConfig.getHostIpAddress());
        leaderSelector.autoRequeue();
        // Each call builds a new selector and replaces this field, so keepAlive follows the latest
        // elector only.
        selector = leaderSelector;
        return new SchElectorWrapper() {
            private final AtomicBoolean started = new AtomicBoolean(false);
            private final AtomicBoolean closed = new AtomicBoolean(false);

            @Override
            public void start() {
                // LeaderSelector refuses a second start with IllegalStateException. The flag makes
                // repeated starts harmless.
                if (started.compareAndSet(false, true)) {
                    leaderSelector.start();
                }
            }

            @Override
            public void close() {
                // Closing a selector that was never started, or closing it twice, would throw. The
                // flags skip both cases.
                if (started.get() && closed.compareAndSet(false, true)) {
                    leaderSelector.close();
                }
            }
        };
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean keepAlive() throws Exception {
        LeaderSelector current = selector;
        // hasLeadership is true only while this node's takeLeadership callback is running.
        return current != null && current.hasLeadership();
    }

    @Override
    public ExecutorResourceManager initExecutorResourceMrg() {
        return new ExecutorResourceManager();
    }
}
