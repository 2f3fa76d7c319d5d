/*
 * Holds one plan registration as a mutable bean: the plan's identity and owner, a cron string and
 * a time range, and run-time state that changes while the plan is monitored. The time-point queue
 * is the only field created up front and the only one that is thread-safe on its own. The other
 * fields are plain and unsynchronized, so writers and readers on separate threads need their own
 * coordination.
 */
package kd.bos.schedule.api;

import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A plan registered for one job in one account: its cron (plan), time range (epoch milliseconds)
 * and time zone, and at run time the queue of coming time points and the last point that fired.
 * Compared by identity, as the monitor keeps each registration as its own map key.
 */
public class ScheduleInfo {

    private String id;
    private String jobId;
    private String tenantId;
    private String accountId;
    /**
     * Held alongside jobId; nothing keeps jobId equal to this JobInfo's id.
     */
    private JobInfo jobInfo;
    private String plan;
    private long startTime;
    private long endTime;
    private ScheduleTypeNextEnums scheduleType;
    /**
     * Reads 0 when never set; no bound is applied here.
     */
    private int repeatNum;
    /**
     * Null until a time point is recorded, so readers must handle null before comparing it.
     */
    private ZonedDateTime lastExecuteTime;
    /**
     * Created empty at construction, so getPointOfTime is non-null unless setPointOfTime(null) is
     * called. ConcurrentLinkedQueue lets threads offer and poll without locks, but it rejects null
     * elements, and size() walks the whole queue.
     */
    private ConcurrentLinkedQueue<ZonedDateTime> pointOfTime = new ConcurrentLinkedQueue<>();
    private long timeZoneId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ScheduleTypeNextEnums getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleTypeNextEnums scheduleType) {
        this.scheduleType = scheduleType;
    }

    public int getRepeatNum() {
        return repeatNum;
    }

    public void setRepeatNum(int repeatNum) {
        this.repeatNum = repeatNum;
    }

    public ZonedDateTime getLastExecuteTime() {
        return lastExecuteTime;
    }

    public void setLastExecuteTime(ZonedDateTime lastExecuteTime) {
        this.lastExecuteTime = lastExecuteTime;
    }

    public ConcurrentLinkedQueue<ZonedDateTime> getPointOfTime() {
        return pointOfTime;
    }

    /**
     * Swaps in a new queue; a thread that already fetched the old one keeps polling it and misses
     * points added to the new one.
     */
    public void setPointOfTime(ConcurrentLinkedQueue<ZonedDateTime> pointOfTime) {
        this.pointOfTime = pointOfTime;
    }

    public long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    @Override
    public String toString() {
        // Leaves out the time range, time zone, jobInfo and queue.
        return "ScheduleInfo{id=" + id + ", jobId=" + jobId + ", plan=" + plan + ", scheduleType=" + scheduleType
                + ", tenantId=" + tenantId + ", accountId=" + accountId + ", lastExecuteTime=" + lastExecuteTime + "}";
    }
}
