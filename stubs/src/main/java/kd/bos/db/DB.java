/* Stand-in for the host platform's database access: SQL on the current account's H2 database, one database per account. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DB {
    private static final Log log = LogFactory.getLog(DB.class);
    private static final String SCHEMA_SCRIPT = "RUNSCRIPT FROM 'classpath:/schedule-schema.sql'";
    private static final Map<String, JdbcConnectionPool> POOLS = new ConcurrentHashMap<>();

    private DB() {
    }

    /** params: each element a SqlParameter (its value is bound) or a plain value; may be null. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Returns the update count. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableName) {
        RequestContext rc = RequestContext.get();
        return IDService.get().genLongId(rc == null ? null : rc.getAccountId(), tableName);
    }

    /** Column names of the table as the database holds them; the table name is matched case-insensitively. */
    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return run(route, "columns of " + tableName, c -> {
            DatabaseMetaData meta = c.getMetaData();
            List<String> columns = readColumns(meta, tableName.toUpperCase());
            return columns.isEmpty() ? readColumns(meta, tableName) : columns;
        });
    }

    public static boolean existColumn(DBRoute route, String tableName, String columnName) {
        for (String column : getColumnNames(route, tableName)) {
            if (column.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /** Gives back every account's pooled connections, so a file database closes and is flushed; a later call opens it again. */
    public static void closeAll() {
        for (String accountId : POOLS.keySet()) {
            JdbcConnectionPool pool = POOLS.remove(accountId);
            if (pool != null) {
                pool.dispose();
            }
        }
    }

    private interface Work<T> {
        T apply(Connection c) throws Exception;
    }

    /**
     * Runs work on the connection of this thread's open transaction for the account, or on a
     * pooled auto-commit connection given back afterwards.
     */
    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        String accountId = currentAccountId();
        if (log.isDebugEnabled()) {
            log.debug("Schedule***DB route {} account {}: {}", route, accountId, sql);
        }
        Connection txConnection = TX.connection(accountId, DB::open);
        try {
            if (txConnection != null) {
                return work.apply(txConnection);
            }
            try (Connection c = open(accountId)) {
                return work.apply(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
    }

    private static String currentAccountId() {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getAccountId() == null) {
            throw new KDException(BosErrorCode.bOS, "no account in the request context: the database is chosen by account");
        }
        return rc.getAccountId();
    }

    private static Connection open(String accountId) {
        try {
            return POOLS.computeIfAbsent(accountId, DB::createPool).getConnection();
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
    }

    /** The account's database; the schema script runs when it is first opened. */
    private static JdbcConnectionPool createPool(String accountId) {
        String url = System.getProperty("db.url.template", "jdbc:h2:mem:sch_{account};DB_CLOSE_DELAY=-1")
                .replace("{account}", accountId);
        JdbcConnectionPool pool = JdbcConnectionPool.create(url,
                System.getProperty("db.user", "sa"), System.getProperty("db.password", ""));
        pool.setMaxConnections(Integer.getInteger("db.pool.maxconnections", 50));
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            st.execute(SCHEMA_SCRIPT);
        } catch (SQLException e) {
            pool.dispose();
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
        log.info("Schedule***DB opened the database of account {}: {}", accountId, url);
        return pool;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            // A plain java.util.Date is bound as a timestamp, as the platform does.
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static List<String> readColumns(DatabaseMetaData meta, String tableName) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }
}
