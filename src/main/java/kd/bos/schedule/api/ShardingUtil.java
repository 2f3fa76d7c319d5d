package kd.bos.schedule.api;

/**
 * The shard of a broadcast job that the current thread runs: this executor's index among the
 * executors serving the job's app, and their total.
 */
public class ShardingUtil {

    /**
     * Per thread: a value set on one thread is not seen on others. It stays until replaced, which
     * includes pooled threads reused for later work.
     */
    private static final ThreadLocal<BroadcastVO> BROADCAST_VO = new ThreadLocal<>();

    public static void setBroadcastVO(BroadcastVO vo) {
        BROADCAST_VO.set(vo);
    }

    public static BroadcastVO getBroadcastVO() {
        // Null on a thread where nothing was set.
        return BROADCAST_VO.get();
    }

    public static class BroadcastVO {
        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }

        @Override
        public String toString() {
            return "BroadcastVO{index=" + index + ", total=" + total + "}";
        }
    }
}
