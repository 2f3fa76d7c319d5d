/* Stand-in for the host platform's operation context: the app and form a thread's operation belongs to. */
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;

    /** The operation context bound to this thread, or null. */
    public static OperationContext get() {
        return CURRENT.get();
    }

    /** Binds oc to this thread; null unbinds. */
    public static void set(OperationContext oc) {
        if (oc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(oc);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    @Override
    public String toString() {
        return "OperationContext[appId=" + appId + ", formId=" + formId + ", formName=" + formName + "]";
    }
}
