package kd.bos.schedule.server.schedulecreator;

/**
 * State of the schedule visitor (the trigger): while Paused no new task is fired.
 */
public enum SchVisitorStatus {
    /**
     * Written and read through ScheduleVisitor.setStatus and getStatus.
     */
    Running, Paused, Stopped
}
