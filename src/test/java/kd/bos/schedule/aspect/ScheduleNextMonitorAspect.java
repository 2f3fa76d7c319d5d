package kd.bos.schedule.aspect;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.server.next.IScheduleMonitorAspect;

/**
 * The optional monitor hook, found by name when the test classes are on the class path: the apps
 * of DISABLED, which a test fills before the service starts, are the disabled ones.
 */
public class ScheduleNextMonitorAspect implements IScheduleMonitorAspect {

    /**
     * Concurrent because tests write it while service threads read it.
     */
    public static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    @Override
    public Set<String> getDisabledAppNum() {
        // A copy, so a caller keeps a snapshot even if DISABLED changes later.
        return new HashSet<>(DISABLED);
    }
}
