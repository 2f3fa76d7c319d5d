package kd.bos.schedule.api;

/**
 * One sharding parameter of a SHARDINGTASK job; each gives one task.
 */
public class ShardingParam {

    private String key;
    private String value;

    /**
     * Leaves key and value null until set.
     */
    public ShardingParam() {
    }

    public ShardingParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
