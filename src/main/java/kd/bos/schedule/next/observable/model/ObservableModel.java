package kd.bos.schedule.next.observable.model;

/**
 * One observable event: where it happened (source "Server" on the schedule master, "Client" on an
 * executor), what happened (event), for which account, and its object (a plan, pulse or message).
 */
public class ObservableModel {

    public static final String TYPE_MASTER = "master";
    public static final String TYPE_EXECUTOR = "executor";

    private final String tenantId;
    private final String accountId;
    private final String source;
    private final String event;
    private final Object data;
    /**
     * Stamped when the model is built, so it is the moment the event was reported, not when a
     * filter handles it.
     */
    private final long time = System.currentTimeMillis();

    public ObservableModel(String tenantId, String accountId, String source, String event, Object data) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.source = source;
        this.event = event;
        this.data = data;
    }

    /**
     * Type of the filters that record this event: "master" for events of the schedule server,
     * "executor" for the others.
     */
    public String getType() {
        // Any other source, null included, counts as executor, since
        // "Server".equalsIgnoreCase(null) is false.
        return "Server".equalsIgnoreCase(source) ? TYPE_MASTER : TYPE_EXECUTOR;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSource() {
        return source;
    }

    public String getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // The data object is printed through its own toString.
        return "ObservableModel{source=" + source + ", event=" + event + ", tenantId=" + tenantId
                + ", accountId=" + accountId + ", time=" + time + ", data=" + data + "}";
    }
}
