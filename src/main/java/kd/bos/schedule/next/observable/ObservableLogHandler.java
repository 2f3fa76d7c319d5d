package kd.bos.schedule.next.observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Registry of the observable filters, by class name; hands each event to the filters of its type.
 */
public class ObservableLogHandler {

    private static final Log logger = LogFactory.getLog(ObservableLogHandler.class);
    private static final Map<String, IObservableDataFilter> filters = new ConcurrentHashMap<>();

    /**
     * Creates the filter class (no-arg constructor), starts it and registers it; a class already
     * registered is left as it is.
     */
    public static void addFilter(String className) {
        // computeIfAbsent creates at most one filter per class name, even under concurrent calls.
        // If creation throws, nothing is registered and the exception reaches the caller.
        filters.computeIfAbsent(className, ObservableLogHandler::createFilter);
    }

    private static IObservableDataFilter createFilter(String className) {
        try {
            // The class must implement IObservableDataFilter. Otherwise the cast throws
            // ClassCastException, which the catch below does not wrap.
            IObservableDataFilter filter = (IObservableDataFilter) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            filter.init();
            logger.info("Schedule***observable filter added: {}, type={}", className, filter.getType());
            return filter;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Schedule***observable filter cannot be created: " + className, e);
        }
    }

    /**
     * The registered filter of that class, or null.
     */
    public static IObservableDataFilter getFilters(String className) {
        return filters.get(className);
    }

    /**
     * Every registered filter is scanned. The result is an empty list when none match, never null.
     */
    public static List<IObservableDataFilter> getFiltersByType(String type) {
        List<IObservableDataFilter> result = new ArrayList<>();
        for (IObservableDataFilter filter : filters.values()) {
            // Matching is exact, case included. A filter whose getType returns null makes this
            // throw.
            if (filter.getType().equals(type)) {
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * Gives the event to every filter of its type; a failing filter is logged and never reaches
     * the caller.
     */
    public static void collectData(ObservableModel model) {
        // The type list is built before any filter runs, so a filter added during delivery misses
        // this event.
        for (IObservableDataFilter filter : getFiltersByType(model.getType())) {
            try {
                filter.filter(model);
            } catch (Throwable t) {
                logger.error("Schedule***observable filter error: " + filter.getClass().getName(), t);
            }
        }
    }
}
