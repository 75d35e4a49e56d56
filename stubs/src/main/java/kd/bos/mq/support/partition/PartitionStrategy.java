// Stand-in of the platform: only what the balance module calls.
package kd.bos.mq.support.partition;

/**
 * How a partitioned publisher chooses the partition of a message.
 */
public enum PartitionStrategy {
    APP_ID
}
