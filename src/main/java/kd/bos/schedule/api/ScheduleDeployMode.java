package kd.bos.schedule.api;

/**
 * Role of this node: DISABLE takes no part in scheduling, EXECUTE_NODE only executes, ALL (the
 * default) may also be elected schedule master.
 */
public enum ScheduleDeployMode {
    /**
     * valueOf is case sensitive, e.g. "all" matches none of these.
     */
    DISABLE, EXECUTE_NODE, ALL
}
