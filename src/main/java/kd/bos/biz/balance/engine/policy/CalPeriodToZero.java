/*
 * Ignores the row and always returns period 0, the same result as the interface default.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

public class CalPeriodToZero implements ICalPeriodPolicy {

    @Override
    public int calPeriodVal(Row row) {
        return 0;
    }
}
