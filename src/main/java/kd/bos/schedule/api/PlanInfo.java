/*
 * Carries a plan's settings as a mutable bean with direct getters and setters and no validation.
 * The class itself lets a cronExpression and the repeat fields be set together and leaves any rule
 * between them to the code that reads it. Unset fields stay null, 0 or false.
 */
package kd.bos.schedule.api;

import java.util.Calendar;

/**
 * A plan as given to createPlan / updatePlan: its job, time range, and repeat settings from which
 * the cron expression is made (or a cron expression of its own).
 */
public class PlanInfo {

    private String id;
    private String number;
    private String name;
    private String lName;
    private String jobId;
    private String host;
    /**
     * startTime and endTime are stored by reference: getStartTime returns the same Calendar, so
     * calling add or set on it moves this plan's time too. A caller who wants an independent value
     * must clone it.
     */
    private Calendar startTime;
    private Calendar endTime;
    /**
     * Defaults to false, so a plan built without setEnable(true) is marked disabled.
     */
    private boolean enable;
    /**
     * A long id rather than a java.time zone object; it reads 0 when never set.
     */
    private long timeZoneId;
    /**
     * period reads 0 and repeatMode reads null when never set, and no check ties period to the
     * repeat mode.
     */
    private int period;
    private RepeatModeEnum repeatMode;
    private String cronExpression;
    /**
     * weekdaysExp, daysExp and monthsExp are free strings; no format is checked here.
     */
    private String weekdaysExp;
    private String daysExp;
    private String monthsExp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getlName() {
        return lName;
    }

    public void setlName(String lName) {
        this.lName = lName;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public String getMonthsExp() {
        return monthsExp;
    }

    public void setMonthsExp(String monthsExp) {
        this.monthsExp = monthsExp;
    }
}
