// Stand-in of the platform: only what the balance module calls.
package kd.bos.id;

import java.util.Date;

public class IDGenner {

    private final int workerId;
    private final long start;

    public IDGenner(int workerId, long start) {
        this.workerId = workerId;
        this.start = start;
    }

    public Date getCreateTime(long id) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public IDRange getIDRangeOfDay(Date day) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
