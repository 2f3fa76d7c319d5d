package kd.bos.schedule.api;

/**
 * The master's plan monitor: told about changed plans and jobs (a JSON message).
 */
public interface ScheduleManager {

    /**
     * The argument is the JSON message text itself.
     */
    void scheduleProcessChanged(String message);

    void jobProcessChanged(String message);
}
