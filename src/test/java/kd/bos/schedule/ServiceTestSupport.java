package kd.bos.schedule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lifecycle.ServiceHost;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.utils.RequestContextUtils;

/**
 * Starts the service the way the host does: a curator-test ZooKeeper, an in-memory H2 database per
 * account, the settings file, then every service of bos.lifecycle.servicelist. One start per JVM
 * (Surefire forks a JVM per test class).
 */
public final class ServiceTestSupport {
    public static final String TENANT = "tenant1";
    public static final String ACCOUNT = "account1";
    /**
     * Null until the first start. Once set, it marks this JVM as started.
     */
    private static TestingServer zooKeeper;

    private ServiceTestSupport() {
    }

    /** Starts ZooKeeper and the services once; settings are key/value pairs set before the start. */
    public static synchronized ScheduleService start(String... settings) throws Exception {
        // Only the first call applies its settings; later calls just rebind the account and return
        // the running service.
        if (zooKeeper == null) {
            zooKeeper = new TestingServer(true);
            // Set before loadSettings and startServices so that the services connect to this test
            // server.
            System.setProperty("schedule.zk.address", zooKeeper.getConnectString());
            System.setProperty("schedule.accounts", TENANT + ":" + ACCOUNT);
            System.setProperty("db.url.template", "jdbc:h2:mem:sch_{account};DB_CLOSE_DELAY=-1");
            // A one-second heartbeat so that leadership and master checks settle quickly.
            System.setProperty("schedule.selfcheck", "1");
            System.setProperty("Schedule.trigger.recover.delayms", "100");
            // Applied after the defaults above, so a caller can override them (e.g.
            // schedule.accounts). A trailing key without a value is ignored.
            for (int i = 0; i + 1 < settings.length; i += 2) {
                System.setProperty(settings[i], settings[i + 1]);
            }
            ServiceHost.loadSettings();
            ServiceHost.startServices();
            // Tests that need master work would race the election without this wait.
            await("leadership", () -> ScheduleService.getInstance().isLeader(), 30);
        }
        // The request context is per thread, so every call binds it again.
        useAccount();
        return ScheduleService.getInstance();
    }

    public static TestingServer zooKeeper() {
        return zooKeeper;
    }

    /** Binds the test account's request context to the calling thread. */
    public static void useAccount() {
        RequestContextUtils.createRequestContext(TENANT, ACCOUNT, "1");
    }

    /** Waits for the condition, polling every 200 ms, and fails after the given seconds. */
    public static void await(String what, BooleanSupplier condition, long seconds) {
        // nanoTime is monotonic, so a wall-clock change does not move the deadline.
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // passes even with zero seconds.
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a statement in the test account's database. */
    public static int sql(String sql, Object... params) {
        useAccount();
        return DB.execute(DBRoute.basedata, sql, params);
    }

    /** The first column of every row of a query in the test account's database, as strings. */
    public static List<String> column(String sql, Object... params) {
        useAccount();
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }
}
