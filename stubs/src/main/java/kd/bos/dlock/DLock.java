// Stand-in of the platform: only what the balance module calls.
package kd.bos.dlock;

/**
 * A lock shared by every node, named by a key; closing it releases it when held.
 */
public abstract class DLock implements AutoCloseable {

    public static DLock create(String key) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * Takes the lock when it is free; false when another holder has it.
     */
    public abstract boolean tryLock();

    @Override
    public abstract void close();
}
