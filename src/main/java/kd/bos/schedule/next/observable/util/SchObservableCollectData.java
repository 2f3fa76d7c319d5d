/*
 * Reports one observable event by wrapping its fields in an ObservableModel and passing it to
 * ObservableLogHandler.
 */
package kd.bos.schedule.next.observable.util;

import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Shortcut for reporting an observable event.
 */
public class SchObservableCollectData {

    public static void collectData(String tenantId, String accountId, String source, String event, Object data) {
        // The model's time is stamped here, when the event is reported.
        ObservableLogHandler.collectData(new ObservableModel(tenantId, accountId, source, event, data));
    }
}
