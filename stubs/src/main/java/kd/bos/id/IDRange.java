// Stand-in of the platform: only what the balance module calls.
package kd.bos.id;

public class IDRange {

    private final long minId;
    private final long maxId;

    IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public long getMaxId() {
        return maxId;
    }
}
