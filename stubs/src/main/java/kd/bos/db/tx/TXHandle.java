// Stand-in of the platform: only what the balance module calls.
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    void markRollback();

    TXHandle setRollback(boolean rollback);

    @Override
    void close();
}
