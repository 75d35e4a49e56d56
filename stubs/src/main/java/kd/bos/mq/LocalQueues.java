// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.host.AppConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

/**
 * The queues of this process: one consumer instance and one delivery thread per queue, so the
 * messages of a queue arrive in the order they were published, off the publishing thread.
 */
final class LocalQueues {
    private static final Log LOG = LogFactory.getLog(LocalQueues.class);
    private static final Map<String, Queue> QUEUES = new ConcurrentHashMap<>();

    private LocalQueues() {
    }

    /** The queue by name; refused when no app registers a consumer for it. */
    static Queue queue(String name) {
        return QUEUES.computeIfAbsent(name, Queue::new);
    }

    static final class Queue {
        final String name;
        private final MessageConsumer consumer;
        private final ExecutorService thread;

        Queue(String name) {
            String consumerClass = AppConfig.consumerOf(name);
            if (consumerClass == null) {
                throw new IllegalStateException("no consumer is registered for the queue " + name);
            }
            this.consumer = (MessageConsumer) AppConfig.newInstance(consumerClass);
            this.name = name;
            this.thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "mq-" + name);
                t.setDaemon(true);
                return t;
            });
        }

        /** Hands the message to the consumer on the queue's thread, in the publisher's context. */
        void deliver(Object message) {
            RequestContext ctx = RequestContext.get();
            String messageId = UUID.randomUUID().toString();
            Activity.begin();
            thread.execute(() -> {
                RequestContext.set(ctx);
                ThreadLocals.beginRequest();
                try {
                    // nothing is delivered twice here, so an acknowledgement has nothing to stop
                    consumer.onMessage(message, messageId, false, id -> { });
                } catch (Throwable e) {
                    LOG.error("consumer of " + name + " failed on message " + messageId, e);
                } finally {
                    ThreadLocals.endRequest();
                    RequestContext.set(null);
                    Activity.end();
                }
            });
        }
    }
}
