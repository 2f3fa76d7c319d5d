package kd.bos.schedule.dao.dbImpl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Task-group ids of the current account. A group holds the tasks of one fire of a plan: its
 * retries, or its shards.
 */
public class DbJobOperation {

    private static final String NEXT_GROUP_SQL = "SELECT NEXT VALUE FOR SEQ_SCH_TASKGROUP AS FGROUPID";

    private DbJobOperation() {
    }

    /**
     * A new group id, above every group id handed out before in this account's database (the
     * database's own sequence, so nodes sharing the database never get the same id).
     */
    public static long getGroupMax() {
        // The sequence is read under TX.notSupported, outside the caller's transaction; the handle
        // is closed on every exit.
        try (TXHandle h = TX.notSupported()) {
            Long groupId = DB.query(DBRoute.basedata, NEXT_GROUP_SQL, null, rs -> rs.next() ? rs.getLong("FGROUPID") : null);
            // Fail rather than hand out a made-up group id when the sequence returns no row.
            if (groupId == null) {
                throw new IllegalStateException("Schedule***no value from sequence SEQ_SCH_TASKGROUP");
            }
            return groupId;
        }
    }
}
