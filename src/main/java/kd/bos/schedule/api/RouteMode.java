package kd.bos.schedule.api;

/**
 * How a job is routed: to one random executor (stored as run mode "0"), broadcast to every
 * executor with its shard ("1"), or split into one task per sharding parameter ("2").
 */
public enum RouteMode {
    /**
     * Names must match exactly when parsed, e.g. valueOf("RAMDOM"). Renaming a constant breaks
     * such lookups.
     */
    RAMDOM, SHARDINGBROADCAST, SHARDINGTASK
}
