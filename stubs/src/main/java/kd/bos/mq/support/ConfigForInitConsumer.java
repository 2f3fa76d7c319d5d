/* Stand-in for the host platform's MQ consumer switch: whether this node consumes MQ messages, read from settings. */
package kd.bos.mq.support;

public final class ConfigForInitConsumer {

    private ConfigForInitConsumer() {
    }

    /** Setting mq.consumer.enable, default true. */
    public static boolean isConsumerEnable() {
        return Boolean.parseBoolean(System.getProperty("mq.consumer.enable", "true"));
    }
}
