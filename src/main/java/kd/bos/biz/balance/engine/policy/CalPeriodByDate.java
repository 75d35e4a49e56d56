/*
 * Turns the row's per_date into a yyyyMM integer, year times 100 plus month, or returns 0 when the
 * date is null.
 */
package kd.bos.biz.balance.engine.policy;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Row;

public class CalPeriodByDate implements ICalPeriodPolicy {

    /**
     * Each thread gets its own formatter because SimpleDateFormat is not thread-safe. It formats
     * in the JVM default time zone.
     */
    private static ThreadLocal<SimpleDateFormat> FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMM"));

    @Override
    public int calPeriodVal(Row row) {
        Date date = row.getDate("per_date");
        if (date == null){
            return 0;
        }
        return Integer.parseInt(FORMAT.get().format(date));
    }
}
