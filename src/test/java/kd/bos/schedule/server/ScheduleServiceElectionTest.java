/*
 * Shares one started service across tests that change its leadership, the account list and the
 * trigger's pause. Each test that changes a system property or configuration value restores it in
 * a finally block. Leadership changes are detected by waiting for isLeader together with a new
 * Trigger instance. Re-elections are timed by watching the expiry of this account's row in
 * T_SCH_ELECTLOCK change. The second account's rows are written and read by switching the request
 * context to it and then rebinding the test account.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.ServiceTestSupport.ACCOUNT;
import static kd.bos.schedule.ServiceTestSupport.TENANT;
import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.column;
import static kd.bos.schedule.ServiceTestSupport.sql;
import static kd.bos.schedule.ServiceTestSupport.useAccount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.util.ConfigurationUtil;

/** Leader election by ZooKeeper, the heartbeat's account re-election, and the trigger's pause. */
class ScheduleServiceElectionTest {
    /**
     * The second account, kept in the same tenant as the test account.
     */
    private static final String OTHER_ACCOUNT = "account2";
    private static ScheduleService service;

    @BeforeAll
    static void startService() throws Exception {
        service = ServiceTestSupport.start();
    }

    @Test
    void stepsDownOnMasterChangeOrForeignMasterAddressAndIsElectedAgain() {
        // The current Trigger is kept so that a new term of leadership can be recognised by a new
        // Trigger instance.
        Trigger first = service.getTrigger();
        ScheduleService.masterChanged();
        useAccount();
        // Leadership ends at once on masterChanged, before any re-election.
        assertFalse(service.isLeader());
        Trigger second = awaitNewLeadership(first);

        // another address at the master path: the heartbeat steps down, the election goes on
        service.getZkStore().write(ZkConfig.getMasterServerPath(), "10.255.255.254");
        awaitNewLeadership(second);
        // After the next election the master path holds this node's address again.
        assertEquals(ZkConfig.getHostIpAddress(), service.getZkStore().read(ZkConfig.getMasterServerPath(), null));
    }

    @Test
    void accountLockedByLiveOwnerStaysOutAndExpiredLockIsTaken() {
        // The lock row is owned by another node and expires 600,000 ms, ten minutes, from now.
        onOtherAccount("INSERT INTO T_SCH_ELECTLOCK (FID, FOWNER, FEXPIRETIME) VALUES (?, ?, ?)",
                OTHER_ACCOUNT, "other-node", System.currentTimeMillis() + 600_000);
        String accounts = System.getProperty("schedule.accounts");
        // Accounts are listed as tenant:account pairs separated by commas. Adding account2 makes
        // the next re-election consider it.
        System.setProperty("schedule.accounts", accounts + "," + TENANT + ":" + OTHER_ACCOUNT);
        try {
            // Waits for a re-election that started after account2 was added.
            awaitReElection();
            assertFalse(service.getTrigger().getElectedAccountsOfCluster().containsKey(OTHER_ACCOUNT));
            assertTrue(service.getTrigger().getElectedAccountsOfCluster().containsKey(ACCOUNT));

            // An expiry 1 ms in the past makes the lock count as expired.
            onOtherAccount("UPDATE T_SCH_ELECTLOCK SET FEXPIRETIME = ? WHERE FID = ?", System.currentTimeMillis() - 1, OTHER_ACCOUNT);
            await("the expired lock taken", () -> service.getTrigger().getElectedAccountsOfCluster().containsKey(OTHER_ACCOUNT), 20);
            // The lock row lives in account2's database, so it is read under that context and the
            // finally block rebinds the test account.
            RequestContextUtils.createRequestContext(TENANT, OTHER_ACCOUNT, "1");
            assertEquals(Instance.getInstanceId(), DB.query(DBRoute.basedata, "SELECT FOWNER FROM T_SCH_ELECTLOCK WHERE FID = ?",
                    new Object[] {OTHER_ACCOUNT}, rs -> rs.next() ? rs.getString(1) : null));
        } finally {
            System.setProperty("schedule.accounts", accounts);
            useAccount();
        }
    }

    @Test
    void pausedTriggerSendsNoTaskAndFreesTheLockUntilResumed() throws Exception {
        long now = System.currentTimeMillis();
        // The job is enabled with status '1'. Its task class does not exist, because the test only
        // looks for task rows.
        sql("INSERT INTO T_SCH_JOB (FID, FNUMBER, FNAME, FAPPID, FJOBTYPE, FTASKCLASSNAME, FSTATUS) VALUES (?, ?, ?, ?, ?, ?, '1')",
                "pausejob", "pausejob", "pause job", "bos", "BIZ", "kd.bos.schedule.NoSuchTask");
        // The plan runs every 5 seconds, from a minute ago until a day (86,400,000 ms) later.
        sql("INSERT INTO T_SCH_SCHEDULE (FID, FNUMBER, FNAME, FJOBID, FSTARTTIME, FENDTIME, FSTATUS, FPLAN, FREPEATMODE) "
                + "VALUES (?, ?, ?, ?, ?, ?, '1', ?, ?)", "pauseplan", "pauseplan", "pause plan", "pausejob",
                new Timestamp(now - 60_000), new Timestamp(now + 86_400_000), "0/5 * * * * ?", "def");
        String tasks = "SELECT FID FROM T_SCH_TASK WHERE FSCHEDULEID = 'pauseplan'";
        String lock = "SELECT FOWNER FROM T_SCH_ELECTLOCK WHERE FID = '" + ACCOUNT + "'";
        try {
            // Waiting for a renewal first means the pause takes effect right after a heartbeat.
            awaitRenewal();
            ConfigurationUtil.setProperty("Schedule.trigger.paused", "true");
            useAccount();
            // The lock row is freed as soon as the trigger is paused.
            assertEquals(List.of(), column(lock));
            // the plan becomes known to the paused master, and stays silent for more than two monitor cycles
            ScheduleService.scheduleProcessChanged("{\"flag\":\"Add\",\"tenantId\":\"" + TENANT + "\",\"accountId\":\""
                    + ACCOUNT + "\",\"scheduleId\":\"pauseplan\"}");
            Thread.sleep(35_000);
            assertEquals(List.of(), column(tasks));
            assertEquals(List.of(), column(lock));
        } finally {
            // The pause is lifted in a finally block, so a failed assertion does not leave later
            // tests paused.
            ConfigurationUtil.setProperty("Schedule.trigger.paused", "false");
            useAccount();
        }
        // Resuming takes the lock back for this instance, and the plan then produces tasks.
        assertEquals(List.of(Instance.getInstanceId()), column(lock));
        await("a task of the resumed plan", () -> !column(tasks).isEmpty(), 60);
    }

    private static Trigger awaitNewLeadership(Trigger before) {
        await("leadership again", () -> service.isLeader() && service.getTrigger() != before, 30);
        useAccount();
        return service.getTrigger();
    }

    /** Waits until a heartbeat re-election has run wholly after this call. */
    private static void awaitReElection() {
        // The first renewal may belong to a heartbeat already running at the call, and the second
        // one starts after it.
        awaitRenewal();
        awaitRenewal();
    }

    /** Waits until the heartbeat renews the own lock's expiry, so the next renewal is a heartbeat away. */
    private static void awaitRenewal() {
        String expiry = "SELECT FEXPIRETIME FROM T_SCH_ELECTLOCK WHERE FID = '" + ACCOUNT + "'";
        // The expiry is compared as the string list that column returns, and any change counts as
        // a renewal.
        List<String> seen = column(expiry);
        await("a lock renewal", () -> !column(expiry).equals(seen), 20);
    }

    private static void onOtherAccount(String sql, Object... params) {
        // Writes into account2's database, then rebinds the test account for the caller.
        RequestContextUtils.createRequestContext(TENANT, OTHER_ACCOUNT, "1");
        DB.execute(DBRoute.basedata, sql, params);
        useAccount();
    }
}
