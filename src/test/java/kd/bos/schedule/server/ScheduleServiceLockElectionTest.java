package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.useAccount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.zk.ZkConfig;

/** With schedule.supportzk=false the master is elected through the distributed lock. */
class ScheduleServiceLockElectionTest {
    /** The key RedisScheduleServiceWrapper locks. */
    private static final String MASTER_LOCK = "BOSSchedule_master_lock";

    @Test
    void leadsThroughTheLockFreesItOnMasterChangeAndStopAndIsElectedAgain() throws Exception {
        // Without ZooKeeper election, leadership comes from the distributed lock on MASTER_LOCK.
        ScheduleService service = ServiceTestSupport.start("schedule.supportzk", "false");
        assertTrue(service.isLeader());
        // the address is written just after the leader flag is set
        await("the master address", () -> ZkConfig.getHostIpAddress().equals(
                service.getZkStore().read(ZkConfig.getMasterServerPath(), null)), 10);
        assertTrue(service.getTrigger().getElectedAccountsOfCluster().containsKey(ServiceTestSupport.ACCOUNT));
        // no ZooKeeper election took part
        assertEquals(List.of(), service.getZkStore().getChildren(ZkConfig.getLeaderPath()));

        // the master lock is held; after a master change it is freed for another node, and taken back when that one lets go
        DLock otherNode = DLock.create(MASTER_LOCK);
        // The service holds the lock, so another holder cannot get it.
        assertFalse(otherNode.tryLock());
        Trigger first = service.getTrigger();
        ScheduleService.masterChanged();
        useAccount();
        assertFalse(service.isLeader());
        // Stepping down releases the lock, so the other holder can take it.
        await("another node takes the freed master lock", otherNode::tryLock, 10);
        // Releasing it lets the service win the lock and lead again.
        otherNode.unlock();
        await("leadership again", () -> service.isLeader() && service.getTrigger() != first, 30);

        service.stop();
        assertFalse(service.isLeader());
        // Stopping releases the lock at once, so tryLock succeeds without waiting.
        assertTrue(otherNode.tryLock());
    }
}
