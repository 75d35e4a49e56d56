// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

/**
 * Confirms to the queue that a delivered message has been handled.
 */
public interface MessageAcker {

    void ack(String messageId);
}
