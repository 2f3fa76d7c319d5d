/* Stand-in for the host platform's app groups: this node's group and its gray apps, read from settings. */
package kd.bos.instance;

import java.util.Arrays;

public final class AppGroup {

    private AppGroup() {
    }

    /** Setting bos.appgroup, default none (null). */
    public static String getCurAppGroup() {
        return System.getProperty("bos.appgroup");
    }

    /** Whether appId is listed in the setting bos.appgroup.gray.appids (comma list, default empty). */
    public static boolean isCurrentGrayNode(String appId) {
        String[] grayAppIds = Instance.list(System.getProperty("bos.appgroup.gray.appids"));
        return grayAppIds != null && appId != null && Arrays.asList(grayAppIds).contains(appId);
    }
}
