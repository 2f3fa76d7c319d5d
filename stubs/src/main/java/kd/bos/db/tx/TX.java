/* Stand-in for the host platform's transaction manager: thread-bound transactions over the DB stand-in's connections. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Opens a new transaction on this thread; an outer one is suspended until the handle closes. */
    public static TXHandle beginNew() {
        return push(new TXHandle(true));
    }

    /** Same as beginNew; name only labels the transaction. */
    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(true));
    }

    /** Runs the statements up to the handle's close outside any transaction (auto-commit). */
    public static TXHandle notSupported() {
        return push(new TXHandle(false));
    }

    /**
     * The connection of this thread's innermost open transaction for the account, opened through
     * opener (and set to manual commit) on first use; null when no transaction is open or the
     * innermost handle is notSupported.
     */
    public static Connection connection(String accountId, Function<String, Connection> opener) {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? null : handle.connection(accountId, opener);
    }

    static void remove(TXHandle handle) {
        Deque<TXHandle> handles = HANDLES.get();
        handles.remove(handle);
        if (handles.isEmpty()) {
            HANDLES.remove();
        }
    }

    private static TXHandle push(TXHandle handle) {
        HANDLES.get().push(handle);
        return handle;
    }
}
