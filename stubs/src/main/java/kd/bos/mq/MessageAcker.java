/* Stand-in for the host platform's MQ acknowledger: the type a consumer receives with a message; in-process queues need no acknowledgement. */
package kd.bos.mq;

public interface MessageAcker {
}
