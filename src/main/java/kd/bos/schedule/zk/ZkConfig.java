package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ScheduleDeployMode;
import kd.bos.schedule.message.AbstractService;

/**
 * Settings of the schedule service and the ZooKeeper paths it uses. Every value is read from the
 * System properties on each call, so a changed setting applies at once.
 */
public class ZkConfig {

    /**
     * Cached after the first lookup, including the loopback fallback, so a failed lookup is not
     * retried. Volatile so other threads see the stored value; two first calls may both resolve
     * it, and the last write stays.
     */
    private static volatile String localHostAddress = null;

    private ZkConfig() {
    }

    /**
     * ZooKeeper connect string, e.g. 127.0.0.1:2181.
     */
    public static String getZkAddress() {
        return System.getProperty("schedule.zk.address", "127.0.0.1:2181");
    }

    /**
     * Root of every node the service writes, without a trailing slash.
     */
    public static String getRootPath() {
        // Trimmed before the checks, so " schedule/ " gives "/schedule".
        String root = System.getProperty("schedule.zk.rootpath", "/schedule").trim();
        if (!root.startsWith("/")) {
            root = "/" + root;
        }
        // Strips every trailing slash but keeps one character, e.g. "schedule//" becomes
        // "/schedule//" and then "/schedule"; "/" stays "/".
        while (root.length() > 1 && root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root;
    }

    /**
     * True: the master is elected through ZooKeeper; false: through the distributed lock.
     */
    public static boolean isSupportZk() {
        // Boolean.parseBoolean: any value other than "true" (case ignored) means false.
        return Boolean.parseBoolean(System.getProperty("schedule.supportzk", "true"));
    }

    /**
     * Run mode by name, case ignored; an unknown name is Cluster.
     */
    public static AbstractService.RunMode getRunMode() {
        // The default is always present, so mode is never null; it is trimmed for each comparison.
        String mode = System.getProperty("schedule.runmode", AbstractService.RunMode.Cluster.name());
        for (AbstractService.RunMode runMode : AbstractService.RunMode.values()) {
            if (runMode.name().equalsIgnoreCase(mode.trim())) {
                return runMode;
            }
        }
        return AbstractService.RunMode.Cluster;
    }

    /**
     * Deploy mode by name, case ignored; an unknown name is ALL.
     */
    public static ScheduleDeployMode getDeployMode() {
        String mode = System.getProperty("schedule.deploymode", ScheduleDeployMode.ALL.name());
        for (ScheduleDeployMode deployMode : ScheduleDeployMode.values()) {
            if (deployMode.name().equalsIgnoreCase(mode.trim())) {
                return deployMode;
            }
        }
        return ScheduleDeployMode.ALL;
    }

    /**
     * "MQ" or "ZooKeeper".
     */
    public static String getMessageMode() {
        return System.getProperty("schedule.message.mode", "MQ");
    }

    /**
     * The address recorded at the master path: the setting when given, else this host's address.
     */
    public static String getHostIpAddress() {
        String ip = System.getProperty("schedule.host.ip");
        // A blank setting counts as unset and falls back to this host's address.
        if (StringUtils.isNotBlank(ip)) {
            return ip.trim();
        }
        if (localHostAddress == null) {
            try {
                localHostAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                localHostAddress = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }
        return localHostAddress;
    }

    /**
     * Heartbeat period of the master, in seconds.
     */
    public static int getSelfCheck() {
        // Integer.getInteger returns the default when the property is missing or is not a parsable
        // integer; the same holds for the settings below.
        return Integer.getInteger("schedule.selfcheck", 5);
    }

    /**
     * Threads of each job pool.
     */
    public static int getNumOfWorkThread() {
        return Integer.getInteger("schedule.workthread", 10);
    }

    /**
     * Minutes added to now for the lower bound of a plan's end time when plans are loaded.
     */
    public static int getDelay4ScheduleGenerate() {
        // With 0, the lower bound is now itself.
        return Integer.getInteger("schedule.monitor.delay", 0);
    }

    /**
     * Minutes between two plan scans.
     */
    public static int getInterval4ScheduleGenerate() {
        return Integer.getInteger("schedule.monitor.interval", 5);
    }

    /**
     * Whether a realtime job may run on the dispatching node.
     */
    public static boolean isDispLookUpLocal() {
        return Boolean.parseBoolean(System.getProperty("schedule.displookuplocal", "true"));
    }

    /**
     * Whether dispatched jobs of this type are stored, e.g. setting schedule.persisjobinfo.workflow.
     */
    public static boolean isPersisJobInfo(JobType jobType) {
        // String.valueOf turns a null type into "null", so null reads schedule.persisjobinfo.null
        // and defaults to true.
        String key = "schedule.persisjobinfo." + String.valueOf(jobType).toLowerCase();
        return Boolean.parseBoolean(System.getProperty(key, "true"));
    }

    /**
     * Name of this node under the executor server path.
     */
    public static String getExecutorServerName() {
        String name = System.getProperty("schedule.executor.name");
        // A blank name falls back to the instance id.
        return StringUtils.isNotBlank(name) ? name.trim() : Instance.getInstanceId();
    }

    /**
     * Children: one node per executor server, holding its ExecutorServerInfo as JSON.
     */
    public static String getExecutorServerPath() {
        // Every path reads the root again, so a changed schedule.zk.rootpath moves all paths on
        // the next call.
        return getRootPath() + "/executor/servers";
    }

    /**
     * Children: one node per executor server, whose children are the task ids sent to it.
     */
    public static String getJobRootPath() {
        return getRootPath() + "/executor/jobs";
    }

    /**
     * Node of one task sent to one executor, e.g. target exec-a and task 42 give
     * /schedule/executor/jobs/exec-a/42 under the default root.
     */
    public static String getJobPath(MessageInfo message) {
        return getJobRootPath() + "/" + message.getTarget() + "/" + message.getTaskId();
    }

    public static String getTaskStatusPath(String taskId) {
        // E.g. /schedule/taskstatus/42 under the default root.
        return getRootPath() + "/taskstatus/" + taskId;
    }

    /**
     * Holds the address of the current master.
     */
    public static String getMasterServerPath() {
        return getRootPath() + "/master";
    }

    /**
     * Latch path of the master election.
     */
    public static String getLeaderPath() {
        return getRootPath() + "/leader";
    }

    public static String getJobMessagePath() {
        return getRootPath() + "/jobmessage";
    }

    public static String getScheduleChangedMessagePath() {
        return getRootPath() + "/schedulechanged";
    }

    public static String getJobChangedMessagePath() {
        return getRootPath() + "/jobchanged";
    }

    /**
     * Children: broadcast job messages sent in ZooKeeper message mode.
     */
    public static String getBroadcastMessagePath() {
        return getRootPath() + "/broadcast";
    }
}
