/* Stand-in for the host platform's distributed-cache HA policy: kept with the request; the in-process cache has no replicas. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean retry;

    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
        this.failover = failover;
        this.retry = retry;
    }

    @Override
    public String toString() {
        return "DistributeCacheHAPolicy[failover=" + failover + ", retry=" + retry + "]";
    }
}
