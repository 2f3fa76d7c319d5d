package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.zk.ZkConfig;

/** The service started by the host stand-in leads, records itself, scans the account, and steps down on stop(). */
class ScheduleServiceStartTest {

    @Test
    void startedByHostLeadsScansTheAccountAndStepsDownOnStop() throws Exception {
        // a plan in the account's database before the start: the first scan must register it
        long now = System.currentTimeMillis();
        sql("INSERT INTO T_SCH_JOB (FID, FNUMBER, FNAME, FAPPID, FJOBTYPE, FTASKCLASSNAME, FSTATUS) VALUES (?, ?, ?, ?, ?, ?, '1')",
                "startjob", "startjob", "start job", "bos", "BIZ", "kd.bos.schedule.NoSuchTask");
        sql("INSERT INTO T_SCH_SCHEDULE (FID, FNUMBER, FNAME, FJOBID, FSTARTTIME, FENDTIME, FSTATUS, FPLAN, FREPEATMODE) "
                + "VALUES (?, ?, ?, ?, ?, ?, '1', ?, ?)", "startplan", "startplan", "start plan", "startjob",
                new Timestamp(now - 60_000), new Timestamp(now + 86_400_000), "0/5 * * * * ?", "def");

        ScheduleService service = ServiceTestSupport.start();
        // Leadership and the master address are in place when start() returns, with no waiting.
        assertTrue(service.isLeader());
        assertEquals(ZkConfig.getHostIpAddress(), service.getZkStore().read(ZkConfig.getMasterServerPath(), null));
        assertTrue(service.getTrigger().getElectedAccountsOfCluster().containsKey(ServiceTestSupport.ACCOUNT));
        // Registration comes from the account scan, which finishes after start() returns, so it is
        // awaited.
        await("the plan scanned", () -> registered(service, "startplan"), 30);

        service.stop();
        assertFalse(service.isLeader());
        // the election stays closed: the service does not lead again a few heartbeats later
        Thread.sleep(ZkConfig.getSelfCheck() * 3000L);
        assertFalse(service.isLeader());
        // Stopping also stops the trigger, not only leadership.
        assertFalse(service.getTrigger().isRunning());
        // the account's lock row is released for another node
        assertEquals(List.of(), ServiceTestSupport.column("SELECT FOWNER FROM T_SCH_ELECTLOCK WHERE FID = ?", ServiceTestSupport.ACCOUNT));
    }

    private static boolean registered(ScheduleService service, String planId) {
        for (Map<String, List<ScheduleInfo>> byPlan : service.getTrigger().getSchedules().values()) {
            for (List<ScheduleInfo> infos : byPlan.values()) {
                if (infos.stream().anyMatch(info -> planId.equals(info.getId()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
