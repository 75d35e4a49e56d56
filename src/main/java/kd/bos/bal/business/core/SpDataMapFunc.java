/*
 * Recomputes each loaded snapshot row after the inherited mapping. For rules of update type -1 the
 * checked quantity columns are negated, and for period balances the period column is recalculated
 * from the source row by the rule's period policy.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * <p>
 * 单据快照加载后, 需要重新计算每条快照的数量、期间等
 */
class SpDataMapFunc extends HandleNullMapFunc {

	private static final long serialVersionUID = 1407122739795099711L;
	private int[] qtyIdxs;
    private int perColIdx;
    private ICalPeriodPolicy cal;

    SpDataMapFunc(RowMeta rowMeta, UpdateRule rule) {
        super(rowMeta, rule.getOccCol4Update());
		if(rule.getUpdateType() == -1)
			this.qtyIdxs = super.checkQtyIdxs;
		if(rule.getBalanceTB().isPerBal()) {
		    this.cal = rule.getPerCalPolicy();
		    this.perColIdx = rowMeta.getFieldIndex(rule.getBalanceTB().getPeriodCol());
        }
	}

	@Override
	public Object[] map(Row row) {
		Object[] result = super.map(row);
		if(qtyIdxs != null) {
		    for (int idx : qtyIdxs) {
        	    // Values are converted to BigDecimal before negating, so 5 becomes -5 whatever its
        	    // stored type.
        	    result[idx] = ((BigDecimal)DataType.convertValue(DataType.BigDecimalType, result[idx])).negate();
            }
		}
		if(cal != null)
			result[perColIdx] = cal.calPeriodVal(row);
		return result;
	}

}
