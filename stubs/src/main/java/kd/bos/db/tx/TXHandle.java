/* Stand-in for the host platform's transaction handle: commits on close unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
    private static final Log log = LogFactory.getLog(TXHandle.class);
    private final boolean transactional;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean transactional) {
        this.transactional = transactional;
    }

    public void markRollback() {
        rollback = true;
    }

    Connection connection(String accountId, Function<String, Connection> opener) {
        if (!transactional || closed) {
            return null;
        }
        return connections.computeIfAbsent(accountId, account -> {
            Connection c = opener.apply(account);
            try {
                c.setAutoCommit(false);
            } catch (SQLException e) {
                closeQuietly(c);
                throw new KDException(BosErrorCode.sQLTranslate, e);
            }
            return c;
        });
    }

    /** Commits (or rolls back) every account's connection of this transaction and gives them back. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.remove(this);
        SQLException failure = null;
        for (Connection c : connections.values()) {
            try {
                if (rollback || failure != null) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                failure = failure == null ? e : failure;
            } finally {
                closeQuietly(c);
            }
        }
        connections.clear();
        if (failure != null) {
            throw new KDException(BosErrorCode.sQLTranslate, failure);
        }
    }

    private static void closeQuietly(Connection c) {
        try (c) {
            c.setAutoCommit(true);
        } catch (SQLException e) {
            log.warn("Schedule***TX: a connection could not be reset and closed", e);
        }
    }
}
