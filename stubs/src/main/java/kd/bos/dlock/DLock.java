// Stand-in of the platform: only what the balance module calls.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock shared by every node, named by a key; closing it releases it when held. The stand-in is
 * one process, so the holders are kept in memory: one holder per key at a time, whatever the
 * thread; a second lock on a held key does not get it, not even in the same thread.
 */
public abstract class DLock implements AutoCloseable {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    public static DLock create(String key) {
        return new KeyLock(key);
    }

    /**
     * Takes the lock when it is free; false when another holder has it.
     */
    public abstract boolean tryLock();

    @Override
    public abstract void close();

    private static final class KeyLock extends DLock {
        private final String key;

        KeyLock(String key) {
            this.key = key;
        }

        @Override
        public boolean tryLock() {
            DLock holder = HOLDERS.putIfAbsent(key, this);
            return holder == null || holder == this;
        }

        @Override
        public void close() {
            HOLDERS.remove(key, this);
        }
    }
}
