package kd.bos.schedule.server.next;

import java.util.Set;

/**
 * Optional hook of the plan monitor: the app numbers whose plans are not scheduled.
 */
@FunctionalInterface
public interface IScheduleMonitorAspect {

    /**
     * A single method, so a lambda can serve as the aspect.
     */
    Set<String> getDisabledAppNum();
}
