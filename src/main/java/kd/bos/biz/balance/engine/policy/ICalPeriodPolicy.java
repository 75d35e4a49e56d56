/*
 * Strategy that maps a data row to an integer period value. An implementation that overrides
 * nothing gets 0.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;
import kd.sdk.annotation.SdkPublic;

/**
 * 根据行数据计算期间值，默认返回0
 */
@SdkPublic
public interface ICalPeriodPolicy {

    default int calPeriodVal(Row row) {
        return 0;
    }
}
