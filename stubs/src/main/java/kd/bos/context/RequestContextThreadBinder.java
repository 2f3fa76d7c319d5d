/* Stand-in for the host platform's context binder: binds a request context to the current thread. */
package kd.bos.context;

public final class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
