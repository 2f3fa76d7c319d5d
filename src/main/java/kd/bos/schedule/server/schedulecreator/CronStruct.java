package kd.bos.schedule.server.schedulecreator;

/**
 * The fields of a Quartz cron expression being built, with its text description.
 */
public class CronStruct {

    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;
    /**
     * Callers build the description in place through getDescBuf, which hands out this same builder
     * each time.
     */
    private final StringBuilder descBuf = new StringBuilder();

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * A null or blank year leaves the year out of the expression.
     */
    public void setYear(String year) {
        this.year = year;
    }

    public StringBuilder getDescBuf() {
        return descBuf;
    }

    /**
     * The cron expression: "seconds minutes hours dayOfMonth month dayOfWeek", then the year when
     * one is set.
     */
    @Override
    public String toString() {
        // String.join writes an unset field as "null"; with only seconds "0" set this gives "0
        // null null null null null".
        String cron = String.join(" ", seconds, minutes, hours, dayOfMonth, month, dayOfWeek);
        // A year of only spaces counts as unset, like null.
        return year == null || year.trim().isEmpty() ? cron : cron + " " + year;
    }
}
