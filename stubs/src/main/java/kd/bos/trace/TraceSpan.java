/* Stand-in for the host platform's trace span: times a piece of work and logs it at debug when closed. */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long startNanos = System.nanoTime();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("Schedule***trace {} [{}] took {} ms", type, name, (System.nanoTime() - startNanos) / 1_000_000);
        }
    }
}
