package kd.bos.schedule.api;

/**
 * Scale a plan is registered under in the next-generation monitor (its repeat mode), plus the
 * one-shot Delay and Detect plans.
 */
public enum ScheduleTypeNextEnums {
    /**
     * valueOf is case sensitive, so "DELAY" or "detect" match none.
     */
    Seconds, Minutes, Hours, Days, Weeks, Months, Years, Other, NoRepeat, Delay, Detect
}
