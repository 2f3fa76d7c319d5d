package kd.bos.schedule.api;

/**
 * Repeat setting of a plan as given to the plan creator.
 */
public enum RepeatModeEnum {
    /**
     * Names are mixed case and valueOf is case sensitive, e.g. "BYDAYS" matches none.
     */
    NONE, ByMinutes, ByHours, ByDays, ByWeeks, ByMonths, ByYears
}
