/*
 * Holds the rule, context, update-time transaction id and two flags for one balance update, and
 * builds SQL over the rule's balance table and its snapshot tables. Rows whose snapshot
 * update-time column equals updateTime mark the keys this update touched. queryUpdatedBal and the
 * deprecated getUpdatedBalData select balance rows for those keys. The deprecated path can also
 * merge snapshot quantities from pending shard transactions. The other query methods pass
 * updateTime to BalQuery. rule must be set before any query method is called, and ctx before the
 * methods that call getShardTxs.
 */
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.bal.util.BalQuery;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 账务更新参数
 */
@SdkPublic
public class BalanceUpdateArgs {
	
	private UpdateRule rule;
	private UpdateCtx ctx;
	private boolean generatedSpData = true;
	/**
	 * When false, getBalData4NegativeCheck negates the update time it passes on, so 1005 becomes
	 * -1005.
	 */
	private boolean generatedDecreaseQty = true;
	/**
	 * Matched for equality against the snapshot update-time column to pick this update's rows, and
	 * passed to BalQuery as the transaction id.
	 */
	private long updateTime;
	
	public boolean isGeneratedDecreaseQty() {
		return generatedDecreaseQty;
	}

	public void setGeneratedDecreaseQty(boolean generatedDecreaseQty) {
		this.generatedDecreaseQty = generatedDecreaseQty;
	}

	public boolean isGeneratedSpData() {
		return generatedSpData;
	}

	public void setGeneratedSpData(boolean generatedSpData) {
		this.generatedSpData = generatedSpData;
	}

	public UpdateRule getRule() {
		return rule;
	}
	public void setRule(UpdateRule rule) {
		this.rule = rule;
	}
	public UpdateCtx getCtx() {
		return ctx;
	}
	public void setCtx(UpdateCtx ctx) {
		this.ctx = ctx;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * 获得更新的账务数据
	 * @param balTbCols 查询的账务列
	 * @return
	 */
	@Deprecated
	public DataSet getUpdatedBalData(String balTbCols){
		// Passes null for both extra filters, so only the update-time condition limits the keys.
		return getUpdatedBalData(balTbCols, null,null);
	}
	
	/**
	 * 根据快照获取更新的账务信息
	 *
	 * @param balTbCols 查询的账务列
	 * @param balTbQF 额外的账务过滤条件
	 * @param balSpQf 额外的快照过滤条件
	 * @return
	 */
	public DataSet queryUpdatedBal(String balTbCols, String balTbQF, String balSpQf) {
		BalanceTB balanceTB = rule.getBalanceTB();
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT ").append(balTbCols).append(" FROM ");
		sql.append(balanceTB.getTb()).append(" WHERE ");
		// Keys come from the committed snapshot table (getSnapshotTb), not the temporary one that
		// the deprecated path reads.
		Object[] keys = getKeys(balanceTB,balSpQf);
		// An empty IN list is not valid SQL, so an always-false predicate returns an empty DataSet
		// instead.
		if(keys.length == 0)
			sql.append(" 1!=1 ");
		else sql.appendIn("fkeycol", keys);
		// The caller's filter is appended as raw SQL and wrapped in parentheses so that any OR
		// inside it stays under the AND.
		if(StringUtils.isNotBlank(balTbQF))
			sql.append(" AND (").append(balTbQF).append(") ");
		return DB.queryDataSet(BalanceUpdateArgs.class.getName(), balanceTB.getDbRoute(), sql);
	}

	/**
	 * 获取使用分库策略后数据库中的keycol
	 * @return
	 */
	private Set<Object> getKeycolInFs(BalanceTB balanceTB, String balSpQf){
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ").append(IBalance.TF_KEY);
		sql.append(" FROM ").append(balanceTB.getTmpSnapshotTb());
		// The update time is concatenated as a literal number rather than bound as a parameter.
		sql.append(" WHERE ").append(ISnapshot.TF_UPDATE_TIME).append(" = ").append(getUpdateTime());
		if(StringUtils.isNotBlank(balSpQf))
			sql.append(" AND (").append(balSpQf).append(") ");
		DataSet datas = DB.queryDataSet("getKeycolIn", balanceTB.getDbRoute(), sql.toString());
		try (datas){
			Set<Object> keys = new HashSet<>(256);
			// Keys are read as strings, and the set collapses duplicate keys from several snapshot
			// rows.
			for(Row row : datas)
				keys.add(row.getString(IBalance.TF_KEY));
			return keys;
		}
	}

	/**
	 * Selects snapshot quantities for the given keys, aliasing each snapshot quantity column to
	 * its field key, then lines them up with the balance columns for merging. spCols maps a
	 * balance column name to that alias, and balQtyCols lists the balance columns to add up.
	 */
	private DataSet unionSpData(BalanceTB balanceTB,Object[] keycolInFs,List<String> qtyCols,DataSet balData,Set<Long> shardTxs) {
		Map<String,String> spCols = new HashMap<>(8);
		spCols.put(IBalance.TF_KEY, IBalance.TF_KEY);
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT ").append(IBalance.TF_KEY);
		Map<String, String> colFieldMap = balanceTB.getColFieldMap();
		List<String> balQtyCols = new ArrayList<>(qtyCols.size());
		for (String qtyCol : qtyCols) {
			// colFieldMap maps a field key to its balance column, and parse2SnapName turns that
			// column into the snapshot column name.
			String spQtyCol = BalanceTB.parse2SnapName(colFieldMap.get(qtyCol));
			sql.append(",").append(spQtyCol).append(" AS ").append(qtyCol);
			spCols.put(colFieldMap.get(qtyCol), qtyCol);
			balQtyCols.add(colFieldMap.get(qtyCol));
		}
		sql.append(" FROM ").append(balanceTB.getTmpSnapshotTb()).append(" WHERE ");
		if(keycolInFs == null || keycolInFs.length == 0)
			sql.append(" 1!=1 ");
		else sql.appendIn(IBalance.TF_KEY, keycolInFs);
		// With pending shard transactions, rows written by those transactions are kept along with
		// read-type '1' rows; without them, only read-type '1' rows are kept.
		if(shardTxs != null && !shardTxs.isEmpty()){
			sql.append(" AND (").append(ISnapshot.TF_READ_TYPE).append("='1' OR ");
			sql.append(ISnapshot.TF_UPDATE_TIME)
					.append(QFUtil.getIdsFilter(shardTxs))
					.append(") ");
		} else
			sql.append(" AND ")
					.append(ISnapshot.TF_READ_TYPE)
					.append("='1' ");
		DataSet spData = DB.queryDataSet("unionSpData", balanceTB.getDbRoute(), sql);
		return mergeSpQtys(balData, spData, spCols, balQtyCols);
	}
	
	/**
	 * 合并快照的流水量
	 * @param balData
	 * @param spData
	 * @param spCols
	 * @param balQtyCols
	 * @return
	 */
	private DataSet mergeSpQtys(DataSet balData,DataSet spData,Map<String,String> spCols,List<String> balQtyCols){
		RowMeta rowMeta = balData.getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		String[] spDataCols = new String[fieldNames.length];
		String spCol = null;
		for (int i = 0; i < spDataCols.length; i++) {
			// Lower-casing with Locale.ENGLISH avoids locale-specific case folding, such as the
			// Turkish dotless i, so column names still match spCols keys.
			spCol = spCols.get(fieldNames[i].toLowerCase(Locale.ENGLISH));
			// Each balData column gets an entry, so spData ends up with the same columns in the
			// same order. A column with no snapshot match is selected as null, so a row of
			// fkeycol, fqty and fmaterial becomes "fkeycol fkeycol", "<alias> fqty" and "null
			// fmaterial".
			spDataCols[i] = (spCol == null ? "null" : spCol) + " " + fieldNames[i];
		}
		spData = spData.select(spDataCols);
		// BalQuery joins the two sets on fkeycol and combines the quantities listed in balQtyCols.
		return BalQuery.mergeSpQtys(balData, spData, IBalance.TF_KEY, balQtyCols);
	}
	
	/**
	 * 解析账务列拆解为映射关系dbCol-keyCol
	 * @param balanceTB
	 * @param balTbCols
	 * @return
	 */
	private Map<String,String> parseCols(BalanceTB balanceTB,String balTbCols){
		// Inverts colFieldMap so that a balance column maps back to its field key. If two keys
		// share a column, the last one iterated wins.
		Map<String, String> colFieldMap = balanceTB.getColFieldMap();
		Map<String,String> colMap  = new HashMap<>(colFieldMap.size());
		for (Map.Entry<String, String> entry : colFieldMap.entrySet())
			colMap.put(entry.getValue(), entry.getKey());
		return colMap;
	}
	
	private List<String> parseQtyCol(BalanceTB balanceTB,String balTbCols){
		Map<String, String> parseCols = parseCols(balanceTB, balTbCols);
		List<String> qtyCols = new ArrayList<>(5);
		Set<String> occCols = balanceTB.getOccCols();
		// The column list is split on commas, then each part is trimmed and lower-cased to match
		// the keys of the inverted map.
		String[] cols = balTbCols.split(",");
		for (String col : cols) {
			col = col.trim().toLowerCase(Locale.ENGLISH);
			// Only columns whose field key is in occCols are kept, in select order, and the field
			// key is stored rather than the column.
			if (occCols.contains(parseCols.get(col)))
				qtyCols.add(parseCols.get(col));
		}
		return qtyCols;
	}
	
	/**
	 * 获得更新的账务属性
	 * @param balTbCols 查询的账务列
	 * @param balTbQF 额外的账务过滤条件
	 * @param balSpQf 额外的快照过滤条件
	 * @return
	 */
	@Deprecated
	public DataSet getUpdatedBalData(String balTbCols,String balTbQF, String balSpQf){
		BalanceTB balanceTB = rule.getBalanceTB();
		Object[] keyColFs = getKeycolInFs(balanceTB, balSpQf).toArray();

		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT ").append(balTbCols).append(" FROM ");
		sql.append(balanceTB.getTb()).append(" WHERE ");
		if(keyColFs.length == 0)
			sql.append(" 1!=1 ");
		else
			sql.appendIn("fkeycol", keyColFs);
		if(StringUtils.isNotBlank(balTbQF))
			sql.append(" AND (").append(balTbQF).append(") ");
        DataSet balData = DB.queryDataSet(BalanceUpdateArgs.class.getName(), balanceTB.getDbRoute(), sql);
		// When isPerBal is true, the balance rows come back without any snapshot quantities merged
		// in.
		if(balanceTB.isPerBal())
			return balData;
		List<String> qtyCols = parseQtyCol(balanceTB, balTbCols);
		// If no occurrence quantity columns were selected, there is nothing to merge.
		if(qtyCols.isEmpty())
			return balData;
		// getShardTxs reads ctx, so ctx must be set before this path runs.
		return unionSpData(balanceTB, keyColFs, qtyCols, balData, getShardTxs());
	}

	private Object[] getKeys(BalanceTB balanceTB,String balSpQf) {
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT ").append(IBalance.TF_KEY).append(" FROM ").append(balanceTB.getSnapshotTb());
		sql.append(createSnapQf(balSpQf));
		Set<Object> keys = new HashSet<>(256);
		DataSet data = DB.queryDataSet("BalanceUpdateArgs.getKeys", balanceTB.getDbRoute(), sql);
		try (data){
			for(Row row : data)
				keys.add(row.get(IBalance.TF_KEY));
		}
		return keys.toArray();
	}

	/**
	 * Builds the WHERE clause shared by getKeys and both getUpdatedSnapData overloads: the
	 * update-time match, plus the caller's filter in parentheses when it is not blank.
	 */
	private String createSnapQf(String balSpQf) {
		StringBuilder where = new StringBuilder();
		where.append(" WHERE ").append(ISnapshot.TF_UPDATE_TIME).append(" = ").append(getUpdateTime());
		if(StringUtils.isNotBlank(balSpQf)){
			where.append(" AND (").append(balSpQf).append(") ");
		}

		return where.toString();
	}

	/**
	 * 获得账务更新的快照信息
	 * @param snapCols
	 * @param balSpQf
	 * @return
	 */
	public DataSet getUpdatedSnapData(String snapCols,String balSpQf){
		BalanceTB tb = rule.getBalanceTB();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ").append(snapCols).append(" FROM ").append(tb.getTmpSnapshotTb());
		sql.append(createSnapQf(balSpQf));
		return DB.queryDataSet(BalanceUpdateArgs.class.getName(), tb.getDbRoute(), sql.toString());
	}
	
	public DataSet getUpdatedSnapData(String[] snapFixedCols,String[] balQtyCols,String[] keyCols){
		BalanceTB tb = rule.getBalanceTB();
		StringBuilder sql = new StringBuilder();
		// The columns come back in a HashSet, so their order in the SELECT list is not fixed.
		Set<String> selectCols = buildSelectCols(snapFixedCols , balQtyCols,tb);
		sql.append(" SELECT ").append(StringUtils.join(selectCols,",")) ;
		sql.append(" FROM ").append(tb.getTmpSnapshotTb());
		// Key values are quoted and joined directly into the SQL, so {"a","b"} gives fkeycol IN
		// ('a','b').
		String condition = "fkeycol IN ('" + StringUtils.join(keyCols, "','") + "') ";
		sql.append(createSnapQf(condition));
		return DB.queryDataSet(BalanceUpdateArgs.class.getName(), tb.getDbRoute(), sql.toString());
	}

	/**
	 * 获得账务更新时的更新数据
	 * @param balQtyCols
	 * @param extraBalCols
	 * @return
	 */
	public DataSet getBalUpdatedDataWithBalCol(List<String> balQtyCols, List<String> extraBalCols){
		return BalQuery.getBalUpdatedInfo(getUpdateTime(), rule.getBalanceTB(), balQtyCols, extraBalCols);
	}

    /**
     *  针对预留事务的特殊处理。
     * @param extraBalCols
     * @return
     */
    public DataSet getBalUpdatedInfo4ReserveTrans(List<String> extraBalCols){
        return BalQuery.getBalUpdatedInfo4ReserveTrans(getUpdateTime(),rule.getBalanceTB(),extraBalCols);
    }

    /**
     * 构建select列
     * @param snapFixedCols keycol等列
     * @param balQtyCols 计数等列
     * @return
     */
    private Set<String> buildSelectCols(String[] snapFixedCols,String[] balQtyCols,BalanceTB tb) {
    	// fkeycol is always selected, and the set drops duplicate names.
    	Set<String> cols = new HashSet<>(32);
    	cols.add(IBalance.TF_KEY);
    	if(snapFixedCols != null ){
    		for (String snapFixedCol : snapFixedCols) {
    			cols.add(snapFixedCol);
    		}
    	}
    	if(balQtyCols != null){
    		Map<String, String> colFieldMap = tb.getColFieldMap();
    		for (String balQtyCol : balQtyCols) {
    			// Each quantity column is read from its snapshot column name and aliased to the
    			// field key the caller passed.
    			cols.add( BalanceTB.parse2SnapName(colFieldMap.get(balQtyCol)) + " " +balQtyCol);
    		}
    	}
    	return cols;
    }
	
	/**
	 * 获取更新的账务数据
	 * @param selectCols 查询列
	 * @return
	 */
	public DataSet getBalData4NegativeCheck(String...selectCols) {
		long txId = generatedDecreaseQty? getUpdateTime() : getUpdateTime() * -1;
		return BalQuery.getBalData4NegativeCheck(txId, rule.getBalanceTB(), getShardTxs(), selectCols);
	}
	
	/**
	 * 获取分库事务ID
	 * @return
	 */
	private Set<Long> getShardTxs(){
		// Collects the ids of transactions in ctx that are not sync, have status 2 and belong to
		// this rule's balance number, then adds any ids that BalInnerUtil holds for that balance
		// in a thread-local.
		Map<Long, TxInfo> txInfo = ctx.getTxInfo();
		Set<Long> txs = new HashSet<>(txInfo.size());
		String balName = rule.getBalanceNo();
		for (TxInfo info : txInfo.values()) {
			if(!info.isSync() && 2 == info.getStatus() && balName.equals(info.getRule().getBalanceNo()))
				txs.add(info.getTxid());
		}
		BalInnerUtil.collectTxFromThreadLocal(balName, txs);
		return txs;
	}
	
	/**
	 * 获取正在更新的账务信息的过滤条件
	 * @return keycol in()
	 */
	public QFilter getUpdatingBalFs(){
		StringBuilder sql = new StringBuilder();
		// Builds a subquery over the temporary snapshot table limited to this update time, so the
		// database resolves the key list when the ORM query runs.
		sql.append(" ( SELECT ").append(IBalance.TF_KEY).append(" FROM ");
		sql.append(rule.getBalanceTB().getTmpSnapshotTb()).append(" WHERE ");
		sql.append(ISnapshot.TF_UPDATE_TIME).append('=').append(getUpdateTime()).append(") ");
		return QFilter.sqlExpress("keycol", "in", sql.toString());
	}
}
