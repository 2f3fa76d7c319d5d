/* Stand-in for the host platform's tracer: opens a span for a piece of work. */
package kd.bos.trace;

public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
