// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * Makes publishers of the message queues. The stand-in's queues live in this process: each
 * published message goes to the consumer that the apps' configuration registers for the queue,
 * on the queue's own thread.
 */
public abstract class MQFactory {
    private static final MQFactory LOCAL = new LocalFactory();

    public static MQFactory get() {
        return LOCAL;
    }

    /**
     * A publisher to the queue of the region that spreads messages over partitions by the
     * strategy.
     */
    public abstract MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy);

    private static final class LocalFactory extends MQFactory {
        @Override
        public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
            return new LocalPublisher(LocalQueues.queue(queue));
        }
    }

    private static final class LocalPublisher implements MessagePublisher {
        private final LocalQueues.Queue queue;
        private boolean closed;

        LocalPublisher(LocalQueues.Queue queue) {
            this.queue = queue;
        }

        @Override
        public void publish(Object message, String partitionKey) {
            if (closed) {
                throw new IllegalStateException("publisher of " + queue.name + " is closed");
            }
            queue.deliver(message);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
