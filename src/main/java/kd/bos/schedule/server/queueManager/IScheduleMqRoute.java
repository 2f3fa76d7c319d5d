package kd.bos.schedule.server.queueManager;

/**
 * Message routing rules of the monitors; every rule has a default, so a route may override any.
 */
public interface IScheduleMqRoute {

    /**
     * Whether apps of this cloud are platform (BOS) apps, whose jobs go to the "bos" app: the cloud
     * id equals setting schedule.bos.cloudid (default "bos"), case ignored; a null id is not.
     */
    default boolean isBosCloud(String cloudId) {
        // The property is read on every call, so a change applies at once. The id's case does not
        // matter.
        return cloudId != null && cloudId.equalsIgnoreCase(System.getProperty("schedule.bos.cloudid", "bos"));
    }
}
