package kd.bos.schedule.next.observable;

import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Records the observable events of one type (see ObservableModel.getType) while it is started.
 */
public interface IObservableDataFilter {

    /**
     * This must not return null, because ObservableLogHandler compares it with equals.
     */
    String getType();

    /**
     * ObservableLogHandler calls this once, when it registers the filter.
     */
    void init();

    void stop();

    void filter(ObservableModel model);
}
