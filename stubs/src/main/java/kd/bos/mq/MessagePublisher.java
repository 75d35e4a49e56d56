// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

/**
 * Publishes messages to one queue.
 */
public interface MessagePublisher {

    /**
     * Publishes the message to the partition the key falls in.
     */
    void publish(Object message, String partitionKey);

    void close();
}
