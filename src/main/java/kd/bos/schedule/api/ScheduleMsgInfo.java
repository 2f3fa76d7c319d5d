/*
 * Holds a plan's notification settings as a mutable bean with direct getters and setters. Flags
 * start false, msgreceiver and schPrincipal start at 0, and the strings start null.
 */
package kd.bos.schedule.api;

/**
 * Notification settings of the plan a job runs under.
 */
public class ScheduleMsgInfo {

    private boolean failNotify;
    private boolean successNotify;
    private String notifyType;
    /**
     * msgreceiver and schPrincipal are longs, separate from JobInfo's jobMsgReceiver and
     * jobPrincipal, so code copying between the two classes must name each pair.
     */
    private long msgreceiver;
    private String msgContent;
    private long schPrincipal;
    /**
     * JobInfo keeps its own overTime and aborted flags; setting these two leaves those unchanged.
     */
    private boolean timeOut;
    private boolean aborted;

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public long getMsgreceiver() {
        return msgreceiver;
    }

    public void setMsgreceiver(long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public long getSchPrincipal() {
        return schPrincipal;
    }

    public void setSchPrincipal(long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
}
