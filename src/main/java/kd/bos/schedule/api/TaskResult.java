/*
 * Carries what a task reports as plain settable fields: a result type, whose only value STATUS
 * marks the result as a status report, together with the new status and its description that such
 * a report brings.
 */
package kd.bos.schedule.api;

/**
 * Result a task reports: for STATUS, its new status and description.
 */
public class TaskResult {

    private ResultTypeEnum resultType;
    private String status;
    private String statusDesc;

    public enum ResultTypeEnum {
        STATUS
    }

    public ResultTypeEnum getResultType() {
        return resultType;
    }

    public void setResultType(ResultTypeEnum resultType) {
        this.resultType = resultType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }
}
