// Stand-in of the platform: only what the balance module calls.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();

    void onEnded(boolean rollbacked);
}
