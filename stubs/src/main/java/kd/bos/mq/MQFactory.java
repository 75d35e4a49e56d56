// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq;

import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * Makes publishers of the message queues.
 */
public abstract class MQFactory {

    public static MQFactory get() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * A publisher to the queue of the region that spreads messages over partitions by the
     * strategy.
     */
    public abstract MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy);
}
