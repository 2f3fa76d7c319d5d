package kd.bos.schedule.api;

/**
 * Concurrency strategy of a job, stored by value in the job's strategy column.
 * WAITBEFORETASK: a run waits on the job's lock while an earlier run still holds it.
 */
public enum StrategyType {
    /**
     * Match stored strategy text against getValue(), e.g. "1", not against name().
     */
    WAITBEFORETASK("1");

    private final String value;

    StrategyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
