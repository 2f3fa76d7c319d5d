/*
 * Starts one service over two accounts, with plans already stored in both and app offapp disabled
 * through ScheduleNextMonitorAspect. It then sends change messages in three ways: as nodes under
 * the ZooKeeper change path, through the static scheduleProcessChanged and jobProcessChanged entry
 * points, and as an account-removed event. Each test polls the trigger's registered plan ids,
 * within the bound BOUND, until the expected plan appears or leaves. It also checks the matching
 * FSTATUS rows. The tests share the service and the plans, so each one touches only its own plan
 * ids, apart from the checks that p7stay stays registered.
 */
package kd.bos.schedule.server.next;

import static kd.bos.schedule.ServiceTestSupport.ACCOUNT;
import static kd.bos.schedule.ServiceTestSupport.TENANT;
import static kd.bos.schedule.ServiceTestSupport.await;
import static kd.bos.schedule.ServiceTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.schedule.ServiceTestSupport;
import kd.bos.schedule.aspect.ScheduleNextMonitorAspect;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.tenant.listener.TenantListenerManager;

/**
 * Plan and job change messages reach the leader's monitor, and a removed account's plans
 * leave the trigger.
 */
class ScheduleChangeMessageTest {

    private static final String ACCOUNT2 = "account2";
    /**
     * The polling bound used by every await in this class.
     */
    private static final long BOUND = 30;

    /**
     * p7job and p7stay (account1) and p7acc2 (account2) are in the databases before the start; app
     * offapp is disabled.
     */
    @BeforeAll
    static void startService() throws Exception {
        // The app is disabled before the start, so the first scan already leaves its plans out.
        ScheduleNextMonitorAspect.DISABLED.add("offapp");
        ServiceTestSupport.useAccount();
        rows("j7a", "p7job");
        rows("j7s", "p7stay");
        // rows writes to the current context's database, so p7acc2 goes into account2's database.
        RequestContextUtils.createRequestContext(TENANT, ACCOUNT2, "1");
        rows("j7b", "p7acc2");
        ServiceTestSupport.start("schedule.accounts", TENANT + ":" + ACCOUNT + "," + TENANT + ":" + ACCOUNT2);
    }

    @Test
    void addDisableEnableMessageNodesRegisterDisableAndRestoreThePlan() {
        ServiceTestSupport.useAccount();
        rows("j7n", "p7new");
        // The node's name is the flag and plan id joined by a dash, and the monitor deletes the
        // node once it has handled it.
        String addNode = writeNode("Add", "p7new");
        await("p7new registered", () -> registered().contains("p7new"), BOUND);
        await("add node gone", () -> store().exists(addNode) == null, BOUND);

        String disableNode = writeNode("Disable", "p7new");
        await("p7new unregistered", () -> !registered().contains("p7new"), BOUND);
        // A Disable message also sets the plan's stored status to '0', and Enable sets it back to
        // '1'.
        assertEquals(List.of("0"), column("SELECT FSTATUS FROM T_SCH_SCHEDULE WHERE FID = 'p7new'"));
        await("disable node gone", () -> store().exists(disableNode) == null, BOUND);

        writeNode("Enable", "p7new");
        await("p7new registered again", () -> registered().contains("p7new"), BOUND);
        assertEquals(List.of("1"), column("SELECT FSTATUS FROM T_SCH_SCHEDULE WHERE FID = 'p7new'"));
    }

    @Test
    void jobDisableThenEnableMessagesRemoveAndRestoreItsPlans() {
        // Waits for the initial scan so that removal can be told apart from never having been
        // registered.
        await("p7job registered", () -> registered().contains("p7job"), BOUND);
        jobMessage("Disable");
        await("p7job unregistered", () -> !registered().contains("p7job"), BOUND);
        await("j7a disabled", () -> column("SELECT FSTATUS FROM T_SCH_JOB WHERE FID = 'j7a'").equals(List.of("0")), BOUND);
        // p7stay belongs to job j7s, so disabling j7a leaves it registered.
        assertTrue(registered().contains("p7stay"));

        jobMessage("Enable");
        await("p7job registered again", () -> registered().contains("p7job"), BOUND);
        assertEquals(List.of("1"), column("SELECT FSTATUS FROM T_SCH_JOB WHERE FID = 'j7a'"));
    }

    /** A refresh rescans the account: a plan of a disabled app stays out, one of a job with no task definition comes in. */
    @Test
    void refreshMessageRescansTheAccountLeavingOutDisabledAppsOnly() {
        ServiceTestSupport.useAccount();
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_TASKDEFINE (FID, FNUMBER, FAPPID) VALUES ('td7off', 'td7off', 'offapp')");
        rows("j7off", "p7off");
        // Linking j7off to a task definition in offapp is what places it in the disabled app.
        DB.execute(DBRoute.basedata, "UPDATE T_SCH_JOB SET FTASKDEFINEID = 'td7off' WHERE FID = 'j7off'");
        // j7plain gets no task definition, and its plan is still registered by the rescan.
        rows("j7plain", "p7plain");
        ScheduleService.scheduleProcessChanged(JSON.toJSONString(Map.of("flag", "Refresh", "tenantId", TENANT,
                "accountId", ACCOUNT, "userId", "1")));
        await("p7plain registered", () -> registered().contains("p7plain"), BOUND);
        // This is checked only after p7plain is in, when the rescan has reached this account.
        assertFalse(registered().contains("p7off"));
    }

    /** The account first leaves the environment's list, as a removed account does, then the listeners are told. */
    @Test
    void removedAccountLosesItsPlansOnly() {
        await("p7acc2 and p7stay registered", () -> registered().containsAll(Set.of("p7acc2", "p7stay")), BOUND);
        // The property is changed first, so that a re-election triggered by the event no longer
        // finds account2.
        System.setProperty("schedule.accounts", TENANT + ":" + ACCOUNT);
        Account account = new Account();
        account.setTenantId(TENANT);
        account.setAccountId(ACCOUNT2);
        TenantListenerManager.fireAccountsRemoved(List.of(account));
        ServiceTestSupport.useAccount();
        await("p7acc2 unregistered", () -> !registered().contains("p7acc2"), BOUND);
        assertTrue(registered().contains("p7stay"));
        // account2 is also dropped from the cluster's elected accounts.
        assertFalse(ScheduleService.getInstance().getTrigger().getElectedAccountsOfCluster().containsKey(ACCOUNT2));
    }

    /** A job and its plan ('mi' = Minutes, every 5 s) in the current context's database. */
    private static void rows(String jobId, String planId) {
        // The plan runs from a day ago until a day later, so it is active whenever a test runs.
        long now = System.currentTimeMillis();
        // Only the columns these tests need are filled. The job's status '1' makes it enabled.
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_JOB (FID, FNUMBER, FJOBTYPE, FSTATUS) VALUES (?, ?, 'BIZ', '1')",
                new Object[] {jobId, jobId});
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_SCHEDULE (FID, FNUMBER, FJOBID, FSTARTTIME, FENDTIME, FSTATUS, FPLAN, "
                + "FREPEATMODE) VALUES (?, ?, ?, ?, ?, '1', '0/5 * * * * ?', 'mi')", new Object[] {planId, planId, jobId,
                new Timestamp(now - 86_400_000L), new Timestamp(now + 86_400_000L)});
    }

    private static String writeNode(String flag, String scheduleId) {
        String node = ZkConfig.getScheduleChangedMessagePath() + "/" + flag + "-" + scheduleId;
        // The node's JSON carries the same flag and plan id as its name, together with the account
        // it belongs to.
        store().write(node, JSON.toJSONString(Map.of("flag", flag, "tenantId", TENANT, "accountId", ACCOUNT,
                "userId", "1", "scheduleId", scheduleId)));
        return node;
    }

    /** A job change message for j7a through the static entry point. */
    private static void jobMessage(String flag) {
        ScheduleService.jobProcessChanged(JSON.toJSONString(Map.of("flag", flag, "tenantId", TENANT, "accountId", ACCOUNT,
                "userId", "1", "jobId", "j7a")));
    }

    private static ActiveKeyValueStore store() {
        return ScheduleService.getInstance().getZkStore();
    }

    /** Ids of the plans the trigger holds; read again when another thread changed a plan list meanwhile. */
    private static Set<String> registered() {
        // Another thread may change a plan list during the stream, so it is read again until one
        // pass finishes without a ConcurrentModificationException.
        while (true) {
            try {
                return ScheduleService.getInstance().getTrigger().getSchedules().values().stream()
                        .flatMap(byPlan -> byPlan.values().stream()).flatMap(List::stream).map(info -> info.getId())
                        .collect(Collectors.toSet());
            } catch (ConcurrentModificationException e) {
                Thread.onSpinWait();
            }
        }
    }
}
