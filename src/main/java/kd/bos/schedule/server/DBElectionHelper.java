package kd.bos.schedule.server;

import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Election of an account by database lock: the account's database holds one lock row (owner
 * instance and expiry) in T_SCH_ELECTLOCK. The node holding it schedules the account's plans.
 * Both methods act on the account of the current request context.
 */
public class DBElectionHelper {

    private static final Log logger = LogFactory.getLog(DBElectionHelper.class);
    private static final DBRoute ROUTE = DBRoute.basedata;

    /** Setting: seconds a taken or renewed lock stays valid without renewal. */
    private static final String EXPIRE_SETTING = "schedule.election.lock.expire";
    private static final int DEFAULT_EXPIRE_SECONDS = 60;

    /**
     * One statement both renews this owner's lock and takes over an expired one. The WHERE clause
     * leaves a live lock of another owner untouched. Expiry values are epoch milliseconds.
     */
    private static final String RENEW_SQL = "UPDATE T_SCH_ELECTLOCK SET FOWNER = ?, FEXPIRETIME = ?, FLOCKTIME = ? "
            + "WHERE FID = ? AND (FOWNER = ? OR FEXPIRETIME < ?)";
    private static final String EXIST_SQL = "SELECT FOWNER FROM T_SCH_ELECTLOCK WHERE FID = ?";
    private static final String INSERT_SQL = "INSERT INTO T_SCH_ELECTLOCK (FID, FOWNER, FEXPIRETIME, FLOCKTIME) VALUES (?, ?, ?, ?)";
    private static final String RELEASE_SQL = "DELETE FROM T_SCH_ELECTLOCK WHERE FID = ? AND FOWNER = ?";

    private DBElectionHelper() {
    }

    /**
     * Takes the account's lock when it is free or expired, or renews it when this instance holds
     * it. False when another instance holds an unexpired lock.
     */
    public static boolean tryLock() {
        // The request context must already be set to the account whose lock is wanted.
        String accountId = RequestContext.get().getAccountId();
        String owner = Instance.getInstanceId();
        long now = System.currentTimeMillis();
        // With the default of 60 seconds, the lock holds until now + 60000 ms and must be renewed
        // before then.
        long expireTime = now + expireSeconds() * 1000L;
        // Outside any open transaction, so the lock is visible to other nodes at once.
        try (TXHandle h = TX.notSupported()) {
            // Values bind in the order of the ? marks of RENEW_SQL: the SET values first, then the
            // WHERE values.
            SqlParameter[] renewParams = new SqlParameter[] {
                    new SqlParameter(":FOWNER", Types.VARCHAR, owner),
                    new SqlParameter(":FEXPIRETIME", Types.BIGINT, expireTime),
                    new SqlParameter(":FLOCKTIME", Types.TIMESTAMP, new Timestamp(now)),
                    new SqlParameter(":FID", Types.VARCHAR, accountId),
                    new SqlParameter(":FOWNER", Types.VARCHAR, owner),
                    new SqlParameter(":FEXPIRETIME", Types.BIGINT, now)};
            // A row was updated, so the lock was already ours or had expired.
            if (DB.execute(ROUTE, RENEW_SQL, renewParams) > 0) {
                return true;
            }
            SqlParameter[] idParams = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, accountId)};
            // The row exists but was not updated, so another owner holds it unexpired.
            String holder = DB.query(ROUTE, EXIST_SQL, idParams, rs -> rs.next() ? rs.getString("FOWNER") : null);
            if (holder != null) {
                logger.info("Schedule***account {} is locked by {}", accountId, holder);
                return false;
            }
            SqlParameter[] insertParams = new SqlParameter[] {
                    new SqlParameter(":FID", Types.VARCHAR, accountId),
                    new SqlParameter(":FOWNER", Types.VARCHAR, owner),
                    new SqlParameter(":FEXPIRETIME", Types.BIGINT, expireTime),
                    new SqlParameter(":FLOCKTIME", Types.TIMESTAMP, new Timestamp(now))};
            // Any insert failure is read as a lost race, and the caller tries again on its next
            // call.
            try {
                DB.execute(ROUTE, INSERT_SQL, insertParams);
            } catch (RuntimeException e) {
                // Another instance inserted the row first.
                logger.info("Schedule***account {} lock taken by another instance: {}", accountId, e.getMessage());
                return false;
            }
            logger.info("Schedule***account {} locked by {}", accountId, owner);
            return true;
        }
    }

    /**
     * Drops the account's lock if this instance holds it.
     */
    public static void releaseLock() {
        String accountId = RequestContext.get().getAccountId();
        String owner = Instance.getInstanceId();
        try (TXHandle h = TX.notSupported()) {
            SqlParameter[] params = new SqlParameter[] {
                    new SqlParameter(":FID", Types.VARCHAR, accountId),
                    new SqlParameter(":FOWNER", Types.VARCHAR, owner)};
            // Only this owner's row is deleted. If another instance has taken the lock after it
            // expired, count is 0 and its lock stays.
            int count = DB.execute(ROUTE, RELEASE_SQL, params);
            logger.info("Schedule***account {} lock released by {}: {}", accountId, owner, count > 0);
        }
    }

    private static int expireSeconds() {
        // Read on every call, so a changed property applies to the next lock. A missing or
        // non-numeric value gives 60.
        return Integer.getInteger(EXPIRE_SETTING, DEFAULT_EXPIRE_SECONDS);
    }
}
