/* Stand-in for the host platform's instance information: this node's id, app name and app ids, read from settings. */
package kd.bos.instance;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class Instance {

    private Instance() {
    }

    /** Setting bos.instance.id, default host name and process id. */
    public static String getInstanceId() {
        String id = System.getProperty("bos.instance.id");
        return id != null ? id : hostName() + "-" + ProcessHandle.current().pid();
    }

    /** Setting bos.app.name, default "schedule". */
    public static String getAppName() {
        return System.getProperty("bos.app.name", "schedule");
    }

    /** Setting bos.appsplit: whether apps are deployed split across nodes, default false. */
    public static boolean isAppSplit() {
        return Boolean.parseBoolean(System.getProperty("bos.appsplit", "false"));
    }

    /** Setting bos.appids: comma list of the apps this node serves, default none (null). */
    public static String[] getAppIds() {
        return list(System.getProperty("bos.appids"));
    }

    /** Setting bos.paused.by.monitor: whether the monitor paused this node's services, default false. */
    public static boolean isPausedServiceByMonitor() {
        return Boolean.parseBoolean(System.getProperty("bos.paused.by.monitor", "false"));
    }

    /** The trimmed, non-empty items of a comma list; null when it has none. */
    static String[] list(String value) {
        if (value == null) {
            return null;
        }
        String[] items = Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).toArray(String[]::new);
        return items.length == 0 ? null : items;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return ManagementFactory.getRuntimeMXBean().getName();
        }
    }
}
