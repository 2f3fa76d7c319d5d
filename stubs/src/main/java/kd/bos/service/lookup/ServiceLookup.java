/* Stand-in for the host platform's service lookup: a dispatcher that calls services registered in this process. */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.DispatchService;

public final class ServiceLookup {
    private static final Log log = LogFactory.getLog(ServiceLookup.class);
    private static final Map<String, Supplier<?>> SERVICES = new ConcurrentHashMap<>();
    private static final DispatchService DISPATCHER = ServiceLookup::dispatch;

    private ServiceLookup() {
    }

    /** target gives the object that serves serviceName at the time of each call. */
    public static void register(String serviceName, Supplier<?> target) {
        SERVICES.put(serviceName, target);
    }

    /** Every app runs in this process, so appId does not choose a node. */
    public static <T> T lookup(Class<T> type, String appId) {
        if (type != DispatchService.class) {
            throw new IllegalArgumentException("No service of type " + type.getName());
        }
        return type.cast(DISPATCHER);
    }

    /** Calls the public method named methodName with args.length parameters; factoryName is not needed in one process. */
    private static Object dispatch(String factoryName, String serviceName, String methodName, Object... args) {
        Supplier<?> supplier = SERVICES.get(serviceName);
        if (supplier == null) {
            throw new KDException(BosErrorCode.bOS, "service not registered: " + serviceName);
        }
        Object target = supplier.get();
        if (target == null) {
            log.info("Schedule***service {} has no target now, {} not called", serviceName, methodName);
            return null;
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == callArgs.length) {
                try {
                    return m.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(BosErrorCode.bOS, cause);
                } catch (IllegalAccessException e) {
                    throw new KDException(BosErrorCode.bOS, e);
                }
            }
        }
        throw new KDException(BosErrorCode.bOS, "no method " + methodName + " with " + callArgs.length + " parameters on " + serviceName);
    }
}
