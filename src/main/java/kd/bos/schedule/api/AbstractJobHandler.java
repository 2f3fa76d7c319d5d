package kd.bos.schedule.api;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the job message handlers: keeps the object factory and the task handler of each plugin
 * type.
 */
public abstract class AbstractJobHandler implements MessageHandler {

    /**
     * Null until a subclass assigns it. With the EnumMap from initTaskHandler(), a lookup by a
     * null plugin type returns null rather than throwing.
     */
    protected Map<PluginType, TaskHandler> taskHandlers;
    protected ObjectFactory objectFactory;

    @Override
    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * A new, mutable and empty map; subclasses put their handlers in it.
     */
    protected Map<PluginType, TaskHandler> initTaskHandler() {
        // A fresh map on every call, so assigning a second result drops the handlers put into the
        // first.
        return new EnumMap<>(PluginType.class);
    }
}
