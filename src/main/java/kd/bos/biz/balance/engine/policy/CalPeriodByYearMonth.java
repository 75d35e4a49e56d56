/*
 * Uses the same formula and columns as CalPeriodByPeriod: per_year times 100 plus per_month.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

public class CalPeriodByYearMonth implements ICalPeriodPolicy {

    @Override
    public int calPeriodVal(Row row) {
        return row.getInteger("per_year") * 100 + row.getInteger("per_month");
    }
}
