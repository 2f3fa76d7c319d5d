package kd.bos.schedule.api;

/**
 * Kind of a job: business job, workflow job, realtime job, or a detect job (a probe fired by a
 * Detect plan, which reuses the task id already on the job).
 */
public enum JobType {
    /**
     * Constants are matched by exact name when parsed, so renaming one breaks values already
     * stored or sent.
     */
    BIZ, WORKFLOW, REALTIME, DETECT
}
