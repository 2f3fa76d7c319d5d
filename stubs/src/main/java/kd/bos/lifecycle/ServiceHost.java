/* Stand-in for the host platform's service lifecycle: loads the settings, starts the listed services and stops them on shutdown. */
package kd.bos.lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.lookup.ServiceLookup;

public final class ServiceHost {
    private static final Log log = LogFactory.getLog(ServiceHost.class);
    private static final List<Object> STARTED = new ArrayList<>();

    private ServiceHost() {
    }

    public static void main(String[] args) throws InterruptedException {
        loadSettings();
        startServices();
        Runtime.getRuntime().addShutdownHook(new Thread(ServiceHost::stopServices, "ServiceHost-shutdown"));
        Thread.currentThread().join();
    }

    /** Copies classpath /schedule.properties into System properties; a property already set keeps its value. */
    public static void loadSettings() {
        try (InputStream in = ServiceHost.class.getResourceAsStream("/schedule.properties")) {
            if (in == null) {
                log.info("Schedule***ServiceHost: no schedule.properties on the classpath, defaults apply");
                return;
            }
            Properties settings = new Properties();
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : settings.stringPropertyNames()) {
                if (System.getProperty(key) == null) {
                    System.setProperty(key, settings.getProperty(key));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read schedule.properties", e);
        }
    }

    /** Creates each class of bos.lifecycle.servicelist (comma list), calls its start(), then registers the ScheduleManager service. */
    public static synchronized List<Object> startServices() {
        String serviceList = System.getProperty("bos.lifecycle.servicelist", "");
        for (String className : serviceList.split(",")) {
            if (className.isBlank()) {
                continue;
            }
            Object service = TypesContainer.createInstance(className.trim());
            log.info("Schedule***ServiceHost starting {}", className.trim());
            call(service, "start");
            STARTED.add(service);
        }
        ServiceLookup.register("ScheduleManager", () -> {
            ScheduleService scheduleService = ScheduleService.getInstance();
            return scheduleService == null ? null : scheduleService.getScheduleManager();
        });
        return Collections.unmodifiableList(new ArrayList<>(STARTED));
    }

    /** Calls stop() on the started services, last started first, then closes the account databases. */
    public static synchronized void stopServices() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Object service = STARTED.get(i);
            try {
                call(service, "stop");
            } catch (RuntimeException e) {
                log.error("Schedule***ServiceHost could not stop " + service.getClass().getName(), e);
            }
        }
        STARTED.clear();
        DB.closeAll();
    }

    private static void call(Object service, String methodName) {
        try {
            service.getClass().getMethod(methodName).invoke(service);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(methodName + "() failed on " + service.getClass().getName(), cause);
        }
    }
}
