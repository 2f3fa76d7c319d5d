/* Stand-in for the host platform's collection helpers: a null-safe emptiness check. */
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
