// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

/**
 * Receives the messages of a queue it is registered for.
 */
public interface MessageConsumer {

    /**
     * One delivered message; resend tells that it was delivered before.
     */
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
