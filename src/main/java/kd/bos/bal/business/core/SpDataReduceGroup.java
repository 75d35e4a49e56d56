/*
 * Folds all temporary snapshot rows of one group into a single output row that keeps the first
 * row's layout. Quantity columns are summed, and each cover column takes the value of the covering
 * row with the highest transaction id. The ids of the rows are gathered into comma-separated
 * ids_move and ids_del strings. initResultRow seeds the sums and the per-column transaction ids
 * from the first row, merge folds in every later row, and txCache carries those ids between them.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * <p>
 * 用于对临时快照进行聚合, 并处理数量列, 生成"待移动临时快照"和"待更新余额快照"
 * keycol+时序覆盖更新 + 数量加
 */
class SpDataReduceGroup extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = -7064899392842427077L;
	private RowMeta rowMeta;
	private String[] coverCols, qtyCols;
	private int[] coverColsIdx, coverColsFlagIdx, qtyColsIdx;
	private int ruleIdx, moveTypeIdx, coverFlagIdx, updateTimeIdx, idIdx;
	/**
	 * Holds, per cover column, the transaction id whose value the result row currently carries;
	 * initResultRow resets it for every group because the field outlives a single reduce call.
	 */
	private Map<String, Long> txCache;
	/**
	 * Maps an update rule id to the cover columns that rule may overwrite, loaded once for the
	 * balance; a row whose rule is missing here never overwrites anything.
	 */
	private Map<String, Set<String>> ruleCache;

	public SpDataReduceGroup(RowMeta rowMeta, Set<String> coverCols, Set<String> qtyCols, String balName) {
        super();
        this.rowMeta = rowMeta;
        this.qtyCols = qtyCols.toArray(new String[0]);
        this.coverCols = coverCols.toArray(new String[0]);
		this.qtyColsIdx = new int[this.qtyCols.length];
        this.coverColsIdx = new int[this.coverCols.length];
        this.coverColsFlagIdx = new int[this.coverCols.length];
        this.initIdx();
		this.txCache = new HashMap<>(coverCols.size());
		this.ruleCache = this.buildRuleCache(balName);
    }

	private void initIdx() {
		int qtyCount = this.qtyCols.length;
		for(int i = 0; i < qtyCount; i ++) {
			qtyColsIdx[i] = rowMeta.getFieldIndex(qtyCols[i]);
		}
		int coverCount = this.coverCols.length;
        for(int i = 0; i < coverCount; i ++) {
        	this.coverColsIdx[i] = rowMeta.getFieldIndex(this.coverCols[i]);
        	// Each cover column has a flag field named by BalanceTB.parseCoverFlag, which is set
        	// to '1' once a covering row has written that column.
        	this.coverColsFlagIdx[i] = rowMeta.getFieldIndex(BalanceTB.parseCoverFlag(this.coverCols[i]));
		}
        this.ruleIdx = rowMeta.getFieldIndex("updaterule");
        this.moveTypeIdx = rowMeta.getFieldIndex("movetype");
        this.coverFlagIdx = rowMeta.getFieldIndex("coverflag");
		this.updateTimeIdx = rowMeta.getFieldIndex("updatetime");
		this.idIdx = rowMeta.getFieldIndex("id");
	}

	private Map<String, Set<String>> buildRuleCache(String balName) {
		List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
		Map<String, Set<String>> caches = new HashMap<>(32);
		for(UpdateRule rule : rules) {
			caches.put(rule.getId(), rule.getCoverCol4Update());
		}
		return caches;
	}

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

	@Override
	public void reduce(Iterator<Row> rows, Collector collector) {
		StringBuilder idMove = new StringBuilder(), idDel = new StringBuilder();
		Object[] result = null;
		BigDecimal[] qtyColResult = new BigDecimal[qtyCols.length];
		while (rows.hasNext()) {
            Row data = rows.next();
			if (result == null) {
                result = RowUtil.toArray(data);
                this.initResultRow(data, qtyColResult, result);
            }else {
                this.merge(data, qtyColResult, result);
			}
			// Every row's id goes to exactly one list: move type '1' to ids_move and anything else
			// to ids_del, so rows 7 (move) and 9 (delete) give '7' and '9'.
			if("1".equals(data.getString(moveTypeIdx))) {
				if(idMove.length() != 0)
					idMove.append(',');
				idMove.append(data.getLong(idIdx));
			}else{
				if(idDel.length() != 0)
					idDel.append(',');
				idDel.append(data.getLong(idIdx));
			}
        }
		// Nothing is collected for an empty group, and the summed quantities replace the first
		// row's values only here at the end.
		if(result != null) {
			for(int i = 0; i < qtyColResult.length; i ++)
				result[qtyColsIdx[i]] = qtyColResult[i];
			result[rowMeta.getFieldIndex("ids_move")] = idMove.toString();
			result[rowMeta.getFieldIndex("ids_del")] = idDel.toString();
			collector.collect(result);
		}
	}

	/**
	 * A row may overwrite cover columns only when it is a move row and its cover flag is '1'.
	 */
	private boolean checkCover(Row row){
		return "1".equals(row.getString(this.moveTypeIdx))
                && "1".equals(row.getString(this.coverFlagIdx));
    }

	/**
	 * 初始化, 记录覆盖更新字段的流水号
	 * @param row
	 * @param qtyColResult
	 * @param result
	 */
	private void initResultRow(Row row, BigDecimal[] qtyColResult, Object[] result) {
		// The first row's transaction id is the starting point only for the cover columns it
		// covers, so later rows overwrite those only when their id is strictly greater (a tie keeps
		// the first value); any covering row replaces the columns it does not cover.
		long txId = row.getLong(updateTimeIdx);
		for(int i = 0; i < qtyColResult.length; i ++) {
			BigDecimal qty = row.getBigDecimal(qtyColsIdx[i]);
			// A null first quantity starts the sum at zero and merge skips later nulls, so 3, null
			// and 2 sum to 5.
			qtyColResult[i] = qty == null ? BigDecimal.ZERO : qty;
		}
		for(int i = 0; i < coverCols.length; i ++){
			this.txCache.put(coverCols[i], Long.MIN_VALUE);
		}
		if(this.checkCover(row)) {
			Set<String> updateCols = this.ruleCache.get(row.getString(ruleIdx));
			if(updateCols != null) {
				for(int i = 0; i < coverCols.length; i ++) {
					if(updateCols.contains(coverCols[i])) {
						// The first row's cover values are already in result from RowUtil.toArray,
						// so only the flag and the transaction id need to be recorded.
						result[this.coverColsFlagIdx[i]] = "1";
						this.txCache.put(coverCols[i], txId);
					}
				}
			}
		}
	}

	/**
	 * 数字型求和, 覆盖型时序覆盖
	 * @param next
	 * @param qtyColResult
	 * @param result
	 */
	private void merge(Row next, BigDecimal[] qtyColResult, Object[] result) {
		for(int i = 0; i < qtyColResult.length; i ++) {
			BigDecimal qty = next.getBigDecimal(qtyColsIdx[i]);
			if(qty != null) {
				qtyColResult[i] = qtyColResult[i].add(qty);
			}
		}
		if (this.checkCover(next)) {
			long txId = next.getLong(updateTimeIdx);
			Set<String> updateCols = this.ruleCache.get(next.getString(ruleIdx));
			if(updateCols != null) {
				for(int i = 0; i < coverCols.length; i ++) {
					// If column A was taken at id 10, a covering row at 12 replaces it and a row
					// at 11 arriving afterwards does not, so the highest id wins whatever the row
					// order.
					if(updateCols.contains(coverCols[i]) && txId > this.txCache.get(coverCols[i])) {
						result[this.coverColsIdx[i]] = next.get(coverCols[i]);
						result[this.coverColsFlagIdx[i]] = "1";
						this.txCache.put(coverCols[i], txId);
					}
				}
			}
		}
    }

}
