// Stand-in of the platform: only what the balance module calls.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

/**
 * Reads the time encoded in the ids of the global sequence (see IDSequence); the constructor
 * arguments do not change the result.
 */
public class IDGenner {

    public IDGenner(int workerId, long start) {
    }

    public Date getCreateTime(long id) {
        return new Date(IDSequence.millisOf(id));
    }

    /** All ids made on the local calendar day of the given time. */
    public IDRange getIDRangeOfDay(Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long next = cal.getTimeInMillis();
        return new IDRange(IDSequence.firstIdAt(start), IDSequence.firstIdAt(next) - 1);
    }
}
