/* Stand-in for the host platform's configuration centre: settings are System properties; listeners hear changes made through setProperty. */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Sets the System property (null clears it) and then tells that key's listeners, on this thread. */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, List.of())) {
            listener.onChange(key, value);
        }
    }
}
