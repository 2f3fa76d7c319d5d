package kd.bos.schedule.next.observable.model;

import java.time.ZonedDateTime;

import kd.bos.schedule.api.ScheduleInfo;

/**
 * One firing of a plan, queued for the dispatch workers: the task id to use, the plan, and the
 * time point that fired. A stop pulse (stopPulse()) tells a worker to end.
 */
public class TimerPulse {

    private final String taskId;
    private final ScheduleInfo info;
    private final ZonedDateTime scheduleTime;
    private final boolean stop;

    /**
     * The monitor polls a due point and makes it the plan's last execute time before it builds the
     * pulse, so that point is the one that fired.
     */
    public TimerPulse(String taskId, ScheduleInfo info) {
        // info must not be null. The fired time is read now, so a later change of the plan's last
        // execute time does not move this pulse.
        this(taskId, info, info.getLastExecuteTime(), false);
    }

    private TimerPulse(String taskId, ScheduleInfo info, ZonedDateTime scheduleTime, boolean stop) {
        this.taskId = taskId;
        this.info = info;
        this.scheduleTime = scheduleTime;
        this.stop = stop;
    }

    public static TimerPulse stopPulse() {
        // A stop pulse has no task, plan or time, so a worker must check isStop before it reads
        // them.
        return new TimerPulse(null, null, null, true);
    }

    public boolean isStop() {
        return stop;
    }

    public String getTaskId() {
        return taskId;
    }

    public ScheduleInfo getInfo() {
        return info;
    }

    public ZonedDateTime getScheduleTime() {
        return scheduleTime;
    }

    @Override
    public String toString() {
        // Checked first because a stop pulse has no info to read the ids from.
        if (stop) {
            return "TimerPulse{stop}";
        }
        return "TimerPulse{taskId=" + taskId + ", scheduleTime=" + scheduleTime + ", scheduleId=" + info.getId()
                + ", jobId=" + info.getJobId() + "}";
    }
}
