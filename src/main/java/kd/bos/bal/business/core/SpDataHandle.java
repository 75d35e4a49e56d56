/*
 * Reads a balance's temporary snapshot rows and groups them per keycol (and per period for period
 * balances). It then applies their quantities to the balance table in batches and hands the
 * touched snapshot ids to the subclass for moving or clearing. queryTempSpData builds the grouped,
 * sorted DataSet, and batchUpdateBal consumes it. Parameters pile up per SQL statement in a shared
 * map until moveUpdateBatch contributing rows are seen. Each flush runs the updates first and then
 * calls batchMoveSpData with the ids gathered for that same batch. The helpers clearSnapshotByIds,
 * deleteOrUpdateOldSpData and moveNewSpData give subclasses chunked deletes, updates and inserts
 * sized by moveTpDataBatch.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.balance.BizDataType;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

import org.apache.commons.lang3.StringUtils;

abstract class SpDataHandle {

	protected final BalanceTB bal;
	protected final TreeSet<Long> txIds;
	protected volatile boolean hasError;
	/**
	 * Captured once in the constructor, so every modify-time parameter written by one instance
	 * carries the same timestamp.
	 */
	private final Date modifyTime;
	private final String modifyTimeCol;
	private final Set<String> coverCols;
	protected final int moveUpdateBatch;
	protected final int moveTpDataBatch;
	protected final int moveKeycolBatch;
	protected final int moveMaxQueryBatch;
	private final boolean forceSelectForUpdate;
	protected final boolean ignoreCover4Zero;
	private final boolean mergeSql;

	public SpDataHandle(BalanceTB bal, TreeSet<Long> txIds) {
		this.bal = bal;
		this.txIds = txIds;
		this.modifyTimeCol = bal.getModifyTimeCol();
		this.coverCols = bal.getCoverCols();
		this.modifyTime = new Date();
		BalConfig cfg = BalConfig.loadBalConfig(bal.getName());
		// Real-time balances and other balances read different update batch sizes from the
		// per-balance config.
		this.moveUpdateBatch = bal.isRealBal() ? cfg.getMoveUpdateRealBatch() : cfg.getMoveUpdatePerBatch();
		this.moveTpDataBatch = cfg.getMoveTpDataBatch();
		this.moveKeycolBatch = cfg.getMoveKeycolBatch();
		this.mergeSql = cfg.isMergeSql();
		this.moveMaxQueryBatch = cfg.getMoveMaxQueryBatch();
		this.ignoreCover4Zero = cfg.isIgnoreCover4Zero();
		this.forceSelectForUpdate = cfg.isForceSelectForUpdate();
	}

	/**
	 * Built on the first getTxFs call and reused afterwards, so later changes to txIds are not
	 * reflected in the cached filter.
	 */
	private String txFs;

	protected String getTxFs() {
		if (txFs == null) {
			txFs = QFUtil.getIdsFilter(txIds);
		}
		return txFs;
	}

	/**
	 * whereCondition is appended verbatim after WHERE, and top <= 0 means no row limit. Quantity
	 * columns are read from their snapshot-named fields via parse2SnapName, while cover and per
	 * columns use the plain field. Each field is aliased to its balance column name so later steps
	 * can address rows by those names.
	 */
	protected DataSet queryTempSpData(StringBuilder whereCondition, int top) {
		Set<String> qtyCols = getBalQtyCols(bal);
		Set<String> otherCols = bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);

		int size = qtyCols.size() + otherCols.size() + 5;
		List<String> colExprs = new ArrayList<>(size);
		colExprs.add(buildColExpr("fid", "id"));
		colExprs.add(buildColExpr("fkeycol", "keycol"));
		colExprs.add(buildColExpr("fupdatetime", "updatetime"));
		colExprs.add(buildColExpr("fupdateruleid", "updaterule"));
		colExprs.add(buildColExpr("fmovetype", "movetype"));
		colExprs.add(buildColExpr("fcoverflag", "coverflag"));
		Map<String, String> colFieldMap = bal.getColFieldMap();
		for (String qtyCol : qtyCols) {
			colExprs.add(buildColExpr(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol));
		}
		for (String otherCol : otherCols) {
			colExprs.add(buildColExpr(colFieldMap.get(otherCol), otherCol));
		}
		StringBuilder sql = new StringBuilder();

		// 查询要指定top
		if (top > 0) {
			sql.append(" SELECT TOP ").append(top).append(' ');
		} else {
			sql.append(" SELECT ");
		}
		sql.append(String.join(",", colExprs)).append(" FROM ").append(bal.getTmpSnapshotTb());
		sql.append(" WHERE ").append(whereCondition);

		DataSet spData = DB.queryDataSet("MoveSnapshotTask.queryTempSpData", bal.getDbRoute(), sql.toString());
		return transformSpData(spData);
	}

	// 对快照数据进行排序、分组
	private DataSet transformSpData(DataSet spData) {
		Set<String> coverCols = bal.getCoverCols();
		spData = addCols(spData, coverCols);
		Set<String> qtyCols = getBalQtyCols(bal);

		// Period balances group and sort by keycol plus period, so each key keeps one row per
		// period.
		boolean isPerBal = "period".equals(bal.getType());
		String[] groupKeys = isPerBal ? new String[]{"keycol", bal.getPeriodCol()} : new String[]{"keycol"};
		GroupbyDataSet groupData = spData.groupBy(groupKeys);
		spData = groupData.reduceGroup(
				new SpDataReduceGroup(spData.getRowMeta(), coverCols, qtyCols, bal.getName()));

		if (isPerBal) {
			Set<String> initQtyCols = bal.getColsByDataType(BizDataType.INIT);
			List<String> exprs = new ArrayList<>(qtyCols.size() + 2);
			List<String> names = new ArrayList<>(qtyCols.size() + 2);
			for (String qtyCol : initQtyCols) {
				// Closing balance per period is init plus in minus out; for example init 10, in 5,
				// out 3 gives 8.
				exprs.add(qtyCol + " + " + qtyCol + "_in" + " - " + qtyCol + "_out");
				names.add(qtyCol + "_bal");
			}
			Set<String> yearQtyCols = bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
			if (!yearQtyCols.isEmpty()) {
				// Year bounds for an integer period such as 202307 come out as 202300 and 202400,
				// bracketing every period of that year.
				exprs.add(bal.getPeriodCol() + "/100*100");
				names.add("per_year_start");
				exprs.add(bal.getPeriodCol() + "/100*100 + 100");
				names.add("per_year_end");
			}
			spData = spData.addFields(exprs.toArray(new String[0]), names.toArray(new String[0]));
		}
		// Sorting after the reduce gives consumers the rows in key order, and in period order
		// within a key.
		String[] orderBy = isPerBal ? new String[]{"keycol ASC", bal.getPeriodCol() + " ASC"}
				: new String[]{"keycol ASC"};
		return spData.orderBy(orderBy);
	}

	private Set<String> getBalQtyCols(BalanceTB bal) {
		return bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
	}

	// 增加id列表字段和覆盖标记字段，覆盖标记初始数据都为0
	private DataSet addCols(DataSet spData, Set<String> coverCols) {
		// The first two slots hold the id-list columns, so cover-flag entries start at index 2.
		// The empty strings and '0' flags are placeholders that SpDataReduceGroup is expected to
		// fill.
		int idx = 2;
		int len = coverCols.size() + idx;
		String[] exprs = new String[len];
		String[] names = new String[len];
		exprs[0] = "''";
		names[0] = "ids_move";
		exprs[1] = "''";
		names[1] = "ids_del";
		if (!coverCols.isEmpty()) {
			for (String coverCol : coverCols) {
				exprs[idx] = "'0'";
				names[idx] = BalanceTB.parseCoverFlag(coverCol);
				idx++;
			}
		}
		return spData.addFields(exprs, names);
	}

	protected String buildColExpr(String name, String asName) {
		return name + " " + asName;
	}

	/**
	 * A rollback negates every quantity type, including year and balance columns, and then reuses
	 * the same update path. mergeSql chooses between one merged statement per row and separate
	 * modify-time, cover and quantity statements.
	 */
	protected void batchUpdateBal(DataSet details, boolean isRollback) {
		Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC, BizDataType.YEAR_IN, BizDataType.YEAR_OUT,
				BizDataType.INIT, BizDataType.IN, BizDataType.OUT, BizDataType.BAL);
		if (isRollback) {
			details = negateQty(details, qtyCols);
		}
		if (mergeSql) {
			updateByMergeSql(details, qtyCols, isRollback);
		} else {
			updateByPartSql(details, qtyCols, isRollback);
		}
	}

	/**
	 * Field names are compared lower-cased against qtyCols, but the original spelling is kept for
	 * updateFields. A quantity of 5 becomes -5, so applying it undoes an earlier +5.
	 */
	protected DataSet negateQty(DataSet details, Set<String> qtyCols) {
		String[] fields = details.getRowMeta().getFieldNames();
		List<String> cols = new ArrayList<>(qtyCols.size());
		List<String> exprs = new ArrayList<>(qtyCols.size());
		for (String field : fields) {
			if (qtyCols.contains(field.toLowerCase(Locale.ENGLISH))) {
				cols.add(field);
				exprs.add("-" + field);
			}
		}
		return details.updateFields(cols.toArray(new String[0]), exprs.toArray(new String[0]));
	}

	/**
	 * Falls back to the separate-statement path when the balance has no merged SQL for this
	 * direction.
	 */
	private void updateByMergeSql(DataSet details, Set<String> qtyCols, boolean isRollback) {
		Map<String, List<String>> updateSql = bal.getUpdateSql(isRollback);
		if (updateSql == null) {
			updateByPartSql(details, qtyCols, isRollback);
			return;
		}
		updateByMergeSql(updateSql, details, qtyCols);
	}

	/**
	 * Only rows that produce at least one parameter count toward moveUpdateBatch. Rows without
	 * parameters still add their ids and keycol hints, so those ids are moved in the next flush.
	 * The trailing flush runs even when nothing is pending, which still invokes batchMoveSpData.
	 */
	private void updateByMergeSql(Map<String, List<String>> mergedSql, DataSet details, Set<String> qtyCols) {
		Map<String, List<Object[]>> paramGroups = new HashMap<>(1);
		List<String> updateSqls = new ArrayList<>(mergedSql.keySet());
		IDInfos idInfos = new IDInfos();
		int count = 0;
		Set<String> keycolHints = new HashSet<>();
		int keycolIdx = details.getRowMeta().getFieldIndex("keycol");
		for (Row row : details) {
			int hasParam = handleParams(mergedSql, paramGroups, qtyCols, row, 4);
			handleIDInfos(idInfos, row);
			keycolHints.add(row.getString(keycolIdx));
			// With moveUpdateBatch set to 500, the flush happens right after the 500th
			// contributing row. idInfos and the hints are reset here, while the parameter lists
			// are cleared inside batchExecuteUpdate.
			if (hasParam > 0 && ++count >= moveUpdateBatch) {
				batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
				idInfos.clear();
				keycolHints.clear();
				count = 0;
			}
		}
		batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
	}

	protected abstract void handleIDInfos(IDInfos idInfos, Row row);

	protected abstract void batchMoveSpData(IDInfos idInfos);

	protected void parseIdsMove(IDInfos idInfos, Row row) {
		String ids = row.getString("ids_move");
		parseLongIds(idInfos.idsMove, ids);
	}

	protected void parseIdsDel(IDInfos idInfos, Row row) {
		String ids = row.getString("ids_del");
		parseLongIds(idInfos.idsDel, ids);
	}

	/**
	 * The string is comma-separated with no blanks between ids. A blank or empty string adds
	 * nothing, and a non-numeric piece makes Long.valueOf throw NumberFormatException.
	 */
	private void parseLongIds(List<Long> ids, String idsStr) {
		if (StringUtils.isNotBlank(idsStr)) {
			String[] idStrs = idsStr.split(",");
			for (String idStr : idStrs) {
				ids.add(Long.valueOf(idStr));
			}
		}
	}

	/**
	 * Statements run in the order of updateSqls, and empty groups are skipped. Each list is
	 * cleared after execution so the same map can collect the next batch.
	 */
	private void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups) {
		for (String sql : updateSqls) {
			List<Object[]> params = paramGroups.get(sql);
			if (params != null && !params.isEmpty()) {
				executeBatch(sql, params);
				params.clear();
			}
		}
	}

	/**
	 * For period balances, a sharding hint limits fkeycol to the keycols of this batch for the
	 * duration of the try block. batchMoveSpData runs afterwards, outside the hint, so snapshot
	 * moves follow the balance updates of the same batch.
	 */
	protected void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups, IDInfos idInfos,
			Set<String> keycolHints) {
		if (bal.isPerBal()) {
			try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet(bal.getTb(),
					new HintCondition[] { new HintCondition("fkeycol", "in", keycolHints) })) {
				hintCtx.setBatchShardingEnabled(true);
				batchExecuteUpdate(updateSqls, paramGroups);
			}
		} else {
			batchExecuteUpdate(updateSqls, paramGroups);
		}
		batchMoveSpData(idInfos);
	}

	/**
	 * Locks the rows when configured, then deletes them in chunks of moveTpDataBatch. For example,
	 * 2500 ids with a batch of 1000 run as 1000, 1000 and 500.
	 */
	protected void clearSnapshotByIds(List<Long> spDataIds) {
		BalLogUtil.info("SpDataHandle.clearSnapshotByIds: spDataIds.size = {} ,forceSelectForUpdate = {}",
				spDataIds.size(), forceSelectForUpdate);
		// 若快照流水为空
		if (spDataIds.isEmpty()) {
			return;
		}
		selectForUpdate(spDataIds);

		String sql = "DELETE " + bal.getTmpSnapshotTb() + " WHERE FID = ? ";
		List<Object[]> params = new ArrayList<>(Math.min(spDataIds.size(), moveTpDataBatch));
		for (Long id : spDataIds) {
			params.add(new Object[] { id });
			if (params.size() >= moveTpDataBatch) {
				executeBatch(sql, params);
				params.clear();
			}
		}
		if (!params.isEmpty()) {
			executeBatch(sql, params);
		}
	}

	/**
	 * Runs only when forceSelectForUpdate is set. The lock is a single IN query over all ids, not
	 * chunked like the delete that follows.
	 */
	private void selectForUpdate(List<Long> spDataIds) {
		if (forceSelectForUpdate) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("/*dialect*/SELECT FID FROM ")//
					.append(bal.getTmpSnapshotTb())//
					.append(" WHERE ")//
					.appendIn("fid", spDataIds.toArray());
			sql.append(" FOR UPDATE ");
			DB.execute(bal.getDbRoute(), sql);
		}
	}

	/**
	 * When the snapshot policy equals "B", old snapshot rows are deleted. Otherwise they are kept,
	 * with fstatus set to 'B' and fmovetime set to the database NOW().
	 */
	protected void deleteOrUpdateOldSpData(List<Long> spDataIds) {
		if (spDataIds.isEmpty()) {
			return;
		}
		String spTb = bal.getSnapshotTb();

		// 查看设置是否保留历史快照
		boolean retainSpData = !"B".equals(bal.getSnapshotPolicy());

		StringBuilder delOrUpdate = new StringBuilder();
		if (retainSpData) {
			delOrUpdate.append("UPDATE ").append(spTb).append(" SET ").append("fstatus").append(" = 'B' , ").append("fmovetime")
					.append(" = NOW() WHERE FID = ? ");
		} else {
			delOrUpdate.append("DELETE ").append(spTb).append(" WHERE FID = ? ");
		}

		List<Object[]> params = new ArrayList<>(Math.min(spDataIds.size(), moveTpDataBatch));
		String sql = delOrUpdate.toString();
		for (Long id : spDataIds) {
			params.add(new Object[] { id });
			if (params.size() >= moveTpDataBatch) {
				executeBatch(sql, params);
				params.clear();
			}
		}
		if (!params.isEmpty()) {
			executeBatch(sql, params);
		}
	}

	/**
	 * Lists no larger than moveTpDataBatch go out in one call; larger ones are split into full
	 * chunks plus a remainder.
	 */
	protected void moveNewSpData(List<Long> idsMove) {
		if (idsMove.isEmpty()) {
			return;
		}
		if (idsMove.size() <= moveTpDataBatch) {
			moveNewSpDataOneBatch(idsMove);
		} else {
			int batch = moveTpDataBatch;
			List<Long> batchIds = new ArrayList<>(batch);
			for (Long id : idsMove) {
				batchIds.add(id);
				if (batchIds.size() >= batch) {
					moveNewSpDataOneBatch(batchIds);
					batchIds.clear();
				}
			}
			if (!batchIds.isEmpty()) {
				moveNewSpDataOneBatch(batchIds);
			}
		}
	}

	/**
	 * Selects the listed temp rows and inserts each into the snapshot table with fmovetime
	 * appended as the last value. Ids not found in the temp table simply produce no insert, and if
	 * none are found no insert runs.
	 */
	private void moveNewSpDataOneBatch(List<Long> idsMove) {
		String spTb = bal.getSnapshotTb();
		String tpTb = bal.getTmpSnapshotTb();
		List<String> moveCols = buildMoveCols();

		SqlBuilder select = new SqlBuilder();
		String cols = StringUtils.join(moveCols, ",");
		select.append("SELECT ").append(cols).append(" FROM ").append(tpTb);
		select.append(" WHERE ").appendIn("fid", idsMove.toArray());

		StringBuilder insert = new StringBuilder();
		insert.append("INSERT INTO ").append(spTb).append(" (").append(cols).append(',').append("fmovetime")
				.append(") VALUES (");
		int len = moveCols.size();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				insert.append(',');
			}
			insert.append('?');
		}
		// One extra placeholder for fmovetime, matching the extra slot filled in buildInsertParam.
		insert.append(",?)");

		List<Object[]> params = new ArrayList<>(idsMove.size());
		Date now = new Date();
		try (DataSet datas = DB.queryDataSet("SELECT_TPDATA", bal.getDbRoute(), select)) {
			for (Row row : datas) {
				params.add(buildInsertParam(row, moveCols, now));
			}
		}
		if (!params.isEmpty()) {
			executeBatch(insert.toString(), params);
		}
	}

	/**
	 * Parameter order follows moveCols exactly, with the shared move time in the final position.
	 */
	private Object[] buildInsertParam(Row row, List<String> moveCols, Date now) {
		Object[] param = new Object[moveCols.size() + 1];
		int len = moveCols.size();
		for (int i = 0; i < len; i++) {
			param[i] = row.get(moveCols.get(i));
		}
		param[moveCols.size()] = now;
		return param;
	}

	/**
	 * This column order is used both in the SELECT and in the INSERT column list, so the two stay
	 * aligned. Quantity columns use their snapshot field names, while cover and per columns use
	 * plain field names.
	 */
	private List<String> buildMoveCols() {
		Set<String> spCols = bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
		Set<String> notSpCols = bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);
		List<String> moveCols = new ArrayList<>(spCols.size() + notSpCols.size() + 12);
		moveCols.add("fid");
		moveCols.add("fkeycol");
		moveCols.add("fbillname");
		moveCols.add("fbillid");
		moveCols.add("fentryid");
		moveCols.add("fupdatetime");
		moveCols.add("fstatus");
		moveCols.add("fupdatetype");
		moveCols.add("fbillno");
		moveCols.add("fentryseq");
		moveCols.add("fupdateruleid");
		moveCols.add("fcreatetime");
		Map<String, String> colFieldMap = bal.getColFieldMap();
		for (String spCol : spCols) {
			moveCols.add(BalanceTB.parse2SnapName(colFieldMap.get(spCol)));
		}
		for (String notSpCol : notSpCols) {
			moveCols.add(colFieldMap.get(notSpCol));
		}
		return moveCols;
	}

	private void executeBatch(String sql, List<Object[]> params) {
		DB.executeBatch(bal.getDbRoute(), sql, params);
	}

	/**
	 * Cover updates are dropped on rollback, so a rollback only reverses quantities and stamps the
	 * modify time. In each flush, modify-time statements run first, then cover, then quantity
	 * statements, following the order they were added to updateSqls.
	 */
	private void updateByPartSql(DataSet details, Set<String> qtyCols, boolean isRollback) {
		//update qty
		Map<String, List<String>> updateQtySqls = bal.getUpdateQtySql();
		//update cover qty
		Map<String, List<String>> updateCoverSqls = isRollback ? Collections.emptyMap() : bal.getUpdateCoverSqls();
		//update modify time
		Map<String, List<String>> updateModifyTimeSqls = bal.getUpdateModifyTimeSql();

		Map<String, List<Object[]>> paramGroups = new HashMap<>(8);
		List<String> updateSqls = new ArrayList<>(
				updateQtySqls.size() + updateCoverSqls.size() + 1);
		updateSqls.addAll(updateModifyTimeSqls.keySet());
		updateSqls.addAll(updateCoverSqls.keySet());
		updateSqls.addAll(updateQtySqls.keySet());
		int count = 0;
		IDInfos idInfos = new IDInfos();
		Set<String> keycolHints = new HashSet<>();
		int keycolIdx = details.getRowMeta().getFieldIndex("keycol");
		for (Row row : details) {
			// hasParam sums the 0 or 1 results of the three groups; any non-zero total counts the
			// row toward the batch size.
			int hasParam = handleParams(updateModifyTimeSqls, paramGroups, null, row, 3);
			hasParam += handleParams(updateCoverSqls, paramGroups, null, row, 2);
			hasParam += handleParams(updateQtySqls, paramGroups, qtyCols, row, 1);
			handleIDInfos(idInfos, row);
			keycolHints.add(row.getString(keycolIdx));
			if (hasParam > 0 && ++count >= moveUpdateBatch) {
				batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
				idInfos.clear();
				keycolHints.clear();
				count = 0;
			}
		}
		batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
	}

	/**
	 * Parameter lists are created lazily per statement and keyed by the SQL text, so identical SQL
	 * from different groups would share one list. Returns 1 if any statement received parameters
	 * for this row, otherwise 0.
	 */
	private int handleParams(Map<String, List<String>> updateSqls, Map<String, List<Object[]>> paramGroups,
			Set<String> qtyCols, Row row, int type) {
		boolean hasParam = false;
		for (Map.Entry<String, List<String>> entry : updateSqls.entrySet()) {
			String sql = entry.getKey();
			List<String> paramCols = entry.getValue();
			List<Object[]> params = paramGroups.get(sql);
			if (params == null) {
				params = new ArrayList<>(moveKeycolBatch);
				paramGroups.put(sql, params);
			}
			Object[] param = parseParamByType(row, paramCols, qtyCols, type);
			if (param != null) {
				params.add(param);
				hasParam = true;
			}
		}
		return hasParam ? 1 : 0;
	}

	/**
	 * Type codes map as follows: 1 for quantities, 2 for cover values, 3 for modify time, 4 for a
	 * full merged row. Any other code yields null, which means no parameter.
	 */
	private Object[] parseParamByType(Row row, List<String> paramCols, Set<String> qtyCols, int type) {
		switch (type) {
		case 1:
			return BalEngineUtil.parseQtyParam(row, paramCols, qtyCols);
		case 2:
			return parseCoverParam(row, paramCols);
		case 3:
			return parseModifyTimeParam(row, paramCols);
		case 4:
			return parseAllColParam(row, paramCols, qtyCols);
		}
		return null;
	}

	/**
	 * Emits parameters only when the summed cover flags of the listed cover columns are positive,
	 * so rows where no cover value was set leave cover columns untouched.
	 */
	private Object[] parseCoverParam(Row row, List<String> paramCols) {
		Object[] params = new Object[paramCols.size()];
		int coverFlag = 0;
		int len = params.length;
		for (int i = 0; i < len; i++) {
			String col = paramCols.get(i);
			params[i] = row.get(col);
			if (coverCols.contains(col)) {
				coverFlag += row.getInteger(BalanceTB.parseCoverFlag(col));
			}
		}
		return coverFlag > 0 ? params : null;
	}

	/**
	 * The first placeholder always receives modifyTime, and the remaining ones are read from the
	 * row by column name. paramCols must therefore be non-empty, or writing index 0 fails.
	 */
	private Object[] parseModifyTimeParam(Row row, List<String> sqlCols) {
		Object[] param = new Object[sqlCols.size()];
		param[0] = modifyTime;
		for (int i = 1; i < sqlCols.size(); i++) {
			param[i] = row.get(sqlCols.get(i));
		}
		return param;
	}

	/**
	 * Quantities, cover values, the modify-time column and other columns are filled in statement
	 * order. The row is skipped when every quantity is zero and either ignoreCover4Zero is set or
	 * no cover flag is raised. For example, all zeros with a cover flag of 1 still updates unless
	 * ignoreCover4Zero is true.
	 */
	private Object[] parseAllColParam(Row row, List<String> paramCols, Set<String> qtyCols) {
		Object[] params = new Object[paramCols.size()];
		boolean allZero = true;
		int coverFlag = 0;
		int len = params.length;
		for (int i = 0; i < len; i++) {
			String col = paramCols.get(i);
			if (qtyCols.contains(col)) {
				BigDecimal qty = row.getBigDecimal(col);
				if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
					allZero = false;
				}
				params[i] = qty;
			} else if (coverCols.contains(col)) {
				coverFlag += row.getInteger(BalanceTB.parseCoverFlag(col));
				params[i] = row.get(col);
			} else if (col.equals(modifyTimeCol)) {
				params[i] = modifyTime;
			} else {
				params[i] = row.get(col);
			}
		}
		return allZero && (ignoreCover4Zero || coverFlag == 0) ? null : params;
	}

	/**
	 * Delegates locking of the given parameter rows to BalEngineUtil for this balance.
	 */
	protected void applyTxLock(List<Object[]> params) {
		BalEngineUtil.lockUpdate(bal, params);
	}

	/**
	 * Collects the snapshot ids of one flush: idsMove for rows to move and idsDel for rows to
	 * delete. getAllIds returns a new list with the move ids first, then the delete ids, and clear
	 * empties both lists for the next batch.
	 */
	static class IDInfos {
		List<Long> idsMove = new ArrayList<>();
		List<Long> idsDel = new ArrayList<>();

		void clear() {
			this.idsMove.clear();
			this.idsDel.clear();
		}

		List<Long> getAllIds() {
			List<Long> allTempSpDataIds = new ArrayList<>(idsMove.size() + idsDel.size());
			allTempSpDataIds.addAll(idsMove);
			allTempSpDataIds.addAll(idsDel);
			return allTempSpDataIds;
		}
	}
}
