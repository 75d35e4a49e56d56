// Stand-in of the platform: only what the balance module calls.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public void setBatchShardingEnabled(boolean enabled) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
