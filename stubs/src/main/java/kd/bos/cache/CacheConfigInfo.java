/* Stand-in for the host platform's cache settings: entry lifetime and size limit of a local memory cache. */
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    /** Seconds an entry lives; 0 or less keeps it until it is pushed out. */
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    /** Most entries kept; 0 or less means no limit. */
    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
