package kd.bos.schedule.api;

/**
 * Kind of task plugin that runs a job; each has its own TaskHandler.
 */
public enum PluginType {
    JAVA;

    /**
     * The plugin type named by a stored value (case ignored), or null for a value that names none.
     */
    public static PluginType getPluginType(String value) {
        // equalsIgnoreCase(null) is false, so a null value falls through to null.
        for (PluginType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
