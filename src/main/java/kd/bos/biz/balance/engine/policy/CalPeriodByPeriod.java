/*
 * Builds the period as per_year times 100 plus per_month, so month 7 of year Y gives Y*100+7.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

public class CalPeriodByPeriod implements ICalPeriodPolicy {

    @Override
    public int calPeriodVal(Row row) {
        return row.getInteger("per_year") * 100 + row.getInteger("per_month");
    }
}
