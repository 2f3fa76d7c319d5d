/* Stand-in for the host platform's id service: unique positive long ids from one in-process sequence. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    /** Seeded from the clock, so ids stay above those of earlier runs on the same file database. */
    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() * 1000);

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    /** One sequence serves every account and table, so an id is unique across all of them. */
    public long genLongId(String accountId, String tableName) {
        return next.incrementAndGet();
    }
}
