// Stand-in of the platform: only what the balance module calls.
package kd.bos.xdb.hint;

/**
 * A sharding hint in force until closed. No table is sharded in the stand-in, so a hint changes
 * nothing.
 */
public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void setBatchShardingEnabled(boolean enabled) {
        // no sharded tables: nothing to route
    }

    @Override
    public void close() {
        // nothing was set
    }
}
