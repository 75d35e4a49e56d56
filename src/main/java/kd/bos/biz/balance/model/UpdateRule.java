/*
 * Builds a read-only description, from a BalanceUpdateRuleElement, of how one source bill entity
 * updates one balance table: which operations trigger it, which bill fields feed which balance
 * columns, how the period is derived, and which columns go into the snapshot insert. getUpdateRule
 * creates the instance and initRule fills every field in a fixed order, because the later parse
 * steps read the maps that the earlier ones built. Resolving the source field paths also fills
 * entryName as a side effect. Equality and hashing rely on id alone.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.engine.UpdateCol;
import kd.bos.biz.balance.engine.policy.CalPeriodByDate;
import kd.bos.biz.balance.engine.policy.CalPeriodByPeriod;
import kd.bos.biz.balance.engine.policy.CalPeriodByYearMonth;
import kd.bos.biz.balance.engine.policy.CalPeriodToZero;
import kd.bos.biz.balance.engine.policy.ICalPeriodPolicy;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class UpdateRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sole identity of the rule; equals and hashCode compare only this value.
	 */
	private String id;

	/**
	 * 实体number
	 */
	private String entityNumber;

	/**
	 * Balance table number, used in initRule to load balanceTB.
	 */
	private String balanceNo;

	private String ruleNo;

	/**
	 * Loaded before any parse step, since every one of them reads its column metadata.
	 */
	private BalanceTB balanceTB;

	/**
	 * 子实体名
	 */
	private String entryName;

	/**
	 * Stays null when the rule has no condition; see getFilter.
	 */
	private QFilter filter;

	/**
	 * 正向更新的操作
	 */
	private Set<String> update;

	/**
	 * Always holds "#re_rollback#" plus the configured rollback operations.
	 */
	private Set<String> rollback;

	/**
	 * Directly mapped target columns whose data type is OCC, INIT, IN or OUT; initRule throws if
	 * this ends up empty.
	 */
	private Set<String> occCol4Update;

	private Set<String> coverCol4Update;

	private Set<String> rddCol4Update;

	/**
	 * 目标列和源列的对应关系
	 */
	private Map<String, String> targetSrcColMap;

	@Deprecated
	private Map<String, String> qtyCalConf;

	@Deprecated
	private Set<String> extCols;
	/**
	 * 源字段 -> 全路径
	 */
	private Map<String, String> srcColFullNameMap;

	/**
	 * Target column to parsed formula for mapping type "6"; a value is null when its formula
	 * failed to parse.
	 */
	private Map<String, Expr> colExpr;

	/**
	 * Balance key columns, kept in the balance table's order, that are fed either by a direct
	 * mapping or by a formula.
	 */
	private List<String> updateKeyCol;

	/**
	 * 1 when the configured update type is "0", otherwise -1.
	 */
	private int updateType = 0;

	/**
	 * Target columns configured with mapping type "4".
	 */
	private List<String> defValCOls;
	/**
	 * 逻辑字段映射：余额表逻辑字段 -> 单据来源字段
	 */
	private Map<String, String> logicColMap;

	/**
	 * Parallel to insertFields: the logical column and the physical field at the same index belong
	 * together.
	 */
	private List<String> insertCols;
	private List<String> insertFields;

	/** 计算期间策略 **/
	private ICalPeriodPolicy perCalPolicy;
	/** 周期过滤方式 */
	private String periodPolicy;
	/** 可读类型 */
	private String readableType;
	/**
	 * 字段映射：期间内部字段 -> 单据字段全路径<br>
	 * per_year -- 年份字段<br>
	 * per_month -- 月份字段<br>
	 * per_date -- 发生日字段<br>
	 * 以上字段需在单据字段中选<br>
	 * 如果有基础资料字段，则为 基础资料.年份
	 */
	private Map<String, String> periodColMap;

	private List<BalanceSortCol> sortCols;

	/**
	 * Bill number field of the source entity; stays null unless that entity is a BillEntityType.
	 */
	private String srcNumberCol;

	/**
	 * True only for system status "0", while custEnable is true only for customer status "1";
	 * isEnable needs both.
	 */
	private boolean sysEnable;
	private boolean custEnable;

	private String perQtyType;

	@Deprecated
	private Map<String, List<String>> updateCoverSqls;

	@Deprecated
	public Map<String, String> getQtyCalConf() {
		return qtyCalConf;
	}

	public ICalPeriodPolicy getPerCalPolicy() {
		return perCalPolicy;
	}

	public String getPeriodPolicy() {
		return periodPolicy;
	}

	public String getReadableType() {
		return readableType;
	}

	public Map<String, String> getPeriodColMap() {
		return periodColMap;
	}

	public Map<String, String> getLogicColMap() {
		return logicColMap;
	}
	
	public List<BalanceSortCol> getSortCols() {
		return sortCols;
	}

	public Set<String> getRddCol4Update() {
		return rddCol4Update;

	}

	public Set<String> getExtCols() {
		return extCols;
	}

	public boolean isEnable() {
		return sysEnable && custEnable;
	}
	
	public boolean isSysEnable() {
		return sysEnable;
	}

	/**
	 * Returns true unconditionally.
	 */
	public boolean isMatchAll() {
		return true;
	}
	
	public boolean isCustEnable() {
		return custEnable;
	}

	/**
	 * Instances come only from getUpdateRule, so every object has gone through initRule.
	 */
	private UpdateRule() {
	}

	public String getId() {
		return id;
	}

	/**
	 * Builds a new, fully parsed rule on each call; a configuration error surfaces here as a
	 * KDBizException.
	 */
	public static UpdateRule getUpdateRule(BalanceUpdateRuleElement rule) {
		UpdateRule updateRule = new UpdateRule();
		updateRule.initRule(rule);
		return updateRule;
	}

	/**
	 * Starts with twelve bookkeeping columns and their physical fields at matching positions. It
	 * then appends the occurrence columns in snapshot form, the cover columns unchanged, and the
	 * period column for period tables. Occurrence and cover columns come out in set iteration
	 * order, so callers must pair the two lists by index rather than rely on fixed positions.
	 */
	private void setInsertCols() {
		List<String> cols = new ArrayList<>(40);
		cols.add("id");
		cols.add("billno");
		cols.add("entryseq");
		cols.add("keycol");
		cols.add("billname");
		cols.add("updatetime");
		cols.add("updatetype");
		cols.add("updaterule");
		cols.add("status");
		cols.add("billid");
		cols.add("entryid");
		cols.add("isnew");

		List<String> fields = new ArrayList<>(40);
		fields.add("fid");
		fields.add("fbillno");
		fields.add("fentryseq");
		fields.add("fkeycol");
		fields.add("fbillname");
		fields.add("fupdatetime");
		fields.add("fupdatetype");
		fields.add("fupdateruleid");
		fields.add("fstatus");
		fields.add("fbillid");
		fields.add("fentryid");
		fields.add("fisnew");

		// Maps each logical balance column to its physical field name.
		Map<String, String> colFieldMap = balanceTB.getColFieldMap();
		for (String occ : occCol4Update) {
			cols.add(BalanceTB.parse2SnapName(occ));
			fields.add(BalanceTB.parse2SnapName(colFieldMap.get(occ)));
		}
		for (String cover : coverCol4Update) {
			cols.add(cover);
			fields.add(colFieldMap.get(cover));
		}
		// Only period tables store the period column in the snapshot.
		String type = balanceTB.getType();
		if ("period".equals(type)) {
			String periodCol = balanceTB.getPeriodCol();
			cols.add(periodCol);
			fields.add(colFieldMap.get(periodCol));
		}
		insertCols = Collections.unmodifiableList(cols);
		insertFields = Collections.unmodifiableList(fields);
	}

	public List<String> getInsertCols() {
		return insertCols;
	}

	public List<String> getInsertFields() {
		return insertFields;
	}

	public Set<String> getOccCol4Update() {
		return occCol4Update;
	}

	public Set<String> getRollback() {
		return rollback;
	}

	public String getEntryName() {
		return entryName;
	}

	/**
	 * Returns "id" when every mapped source field sits on the header, otherwise the entry path
	 * plus ".id", e.g. "entry1.sub1.id". It is only meaningful after parseSrcColFullNameMap has
	 * set entryName.
	 */
	public String getEntryPkName() {
		if (entryName == null) {
			return "id";
		}
		return entryName + ".id";
	}

	public List<String> getUpdateKeyCol() {
		return updateKeyCol;
	}

	/**
	 * balanceTB is loaded before everything that reads it. The field, period and logic maps are
	 * built before parseSrcColFullNameMap, which resolves their values. parseUpdateCols and
	 * parseUpdateKeyCol need targetSrcColMap and colExpr, and setInsertCols needs the occurrence
	 * and cover sets.
	 */
	private void initRule(BalanceUpdateRuleElement ruleElement) {
		BalLogUtil.info("UpdateRule.initRule start ruleNo=" + ruleElement.getNumber());
		entityNumber = ruleElement.getSourceEntityNumber();
		ruleNo = ruleElement.getNumber();
		id = ruleElement.getId();
		// "#re_cal#" is always a forward operation; configured operations are comma separated with
		// blank items dropped, so "save,,audit" gives {#re_cal#, save, audit}.
		Set<String> ops = new HashSet<>(4);
		ops.add("#re_cal#");
		String flag = ruleElement.getUpdate();
		if (StringUtils.isNotBlank(flag)) {
			String[] updateKeys = flag.split(",");
			addOp(updateKeys, ops);
		}
		update = Collections.unmodifiableSet(ops);

		ops = new HashSet<>(4);
		ops.add("#re_rollback#");
		flag = ruleElement.getRollback();
		if (StringUtils.isNotBlank(flag)) {
			String[] rollbackKeys = flag.split(",");
			addOp(rollbackKeys, ops);
		}
		rollback = Collections.unmodifiableSet(ops);
		sysEnable = "0".equals(ruleElement.getSysStatus());
		custEnable = "1".equals(ruleElement.getCustStatus());
		updateType = "0".equals(ruleElement.getUpdateType()) ? 1 : -1;
		balanceNo = ruleElement.getBalanceTableNumber();
		this.perQtyType = ruleElement.getPeriodQtyType();
		this.readableType = ruleElement.getReadableType();
		balanceTB = BalanceTB.getBalanceTB(this.balanceNo);
		// Runs before the field map is read, on the same rule element the later steps parse.
		handleCompatible(ruleElement);
		parseFilter(ruleElement);
		parseTargetSrcColMap(ruleElement);
		parsePeriodCols(ruleElement);
		parseLogicCol(ruleElement);
		parseSrcColFullNameMap();
		parseUpdateCols();
		parseUpdateKeyCol();
		this.sortCols = ruleElement.getSortEntryRows();
		setInsertCols();
		BalLogUtil.info("UpdateRule.initRule end");
	}

	/**
	 * Entries with a blank column or a blank source are skipped; when a logic column repeats, the
	 * later entry wins.
	 */
	private void parseLogicCol(BalanceUpdateRuleElement ruleElement) {
		List<BalanceLogicConf> logicConfs = ruleElement.getLogicConfs();
		Map<String, String> logicConfMap = new HashMap<String, String>(logicConfs.size());
		String logicSrc = null;
		String logicCol = null;

		for (BalanceLogicConf logicConf : logicConfs) {
			logicCol = logicConf.getLogicCol();
			logicSrc = logicConf.getLogicSrc();
			if (StringUtils.isNoneBlank(logicCol, logicSrc)) {
				logicConfMap.put(logicCol, logicSrc);
			}
		}

		this.logicColMap = Collections.unmodifiableMap(logicConfMap);
	}

	/**
	 * Only period tables get a policy; for other tables periodPolicy and perCalPolicy stay null
	 * and the map stays empty. Filter type "2" reads year and month through the period field,
	 * giving "<periodField>.<yearField>". Type "3" adds no columns, and an unknown code leaves the
	 * policy null.
	 */
	private void parsePeriodCols(BalanceUpdateRuleElement ruleElement) {
		Map<String, String> localPeriodColMap = new HashMap<String, String>(4);

		if ("period".equals(balanceTB.getType())) {
			this.periodPolicy  = ruleElement.getPeriodFilterType();
			switch (this.periodPolicy) {
			// 发生日期
			case "1":
				localPeriodColMap.put("per_date", ruleElement.getBizDateField());
				perCalPolicy = new CalPeriodByDate();
				break;
			// 会计期间
			case "2":
				localPeriodColMap.put("per_year",
						ruleElement.getPeriodField() + "." + ruleElement.getYearField());
				localPeriodColMap.put("per_month",
						ruleElement.getPeriodField() + "." + ruleElement.getMonthField());
				perCalPolicy = new CalPeriodByPeriod();
				break;
			// 年份和月份字段
			case "0":
				localPeriodColMap.put("per_year", ruleElement.getYearField());
				localPeriodColMap.put("per_month", ruleElement.getMonthField());
				perCalPolicy = new CalPeriodByYearMonth();
				break;
			// 期间置零
			case "3":
				perCalPolicy = new CalPeriodToZero();
				break;
			default:
				break;
			}
		}

		this.periodColMap = Collections.unmodifiableMap(localPeriodColMap);
	}

	/**
	 * Keeps a balance key column only when this rule supplies a value for it, either mapped or by
	 * formula.
	 */
	private void parseUpdateKeyCol() {
		List<String> allKeyColsOfbalance = balanceTB.getKeyCols();
		List<String> localCols = new ArrayList<>(allKeyColsOfbalance.size());
		for (String keyCol : allKeyColsOfbalance) {
			if (targetSrcColMap.containsKey(keyCol) || colExpr.containsKey(keyCol)) {
				localCols.add(keyCol);
			}
		}
		this.updateKeyCol = Collections.unmodifiableList(localCols);
	}

	/**
	 * Skips blank items, so a trailing comma or doubled commas add nothing.
	 */
	private void addOp(String[] keys, Set<String> ops) {
		for (String key : keys) {
			if (StringUtils.isNotBlank(key)) {
				ops.add(key);
			}
		}
	}

	/**
	 * A directly mapped target goes to the first group that contains it, checked as occurrence,
	 * then cover, then rdd. Targets in none of these groups are left out of all three sets.
	 */
	private void parseUpdateCols() {
		Set<String> occCols = balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.INIT, BizDataType.IN,
				BizDataType.OUT);
		Set<String> coverCols = balanceTB.getColsByDataType(BizDataType.COVER);

		Set<String> rddCols = balanceTB.getColsByDataType(BizDataType.RDD);
		Set<String> occCol4UpdateSet = new HashSet<>(occCols.size());
		Set<String> coverCol4UpdateSet = new HashSet<>(coverCols.size());
		Set<String> rddCol4UpdateSet = new HashSet<>(rddCols.size());

		for (String targetCol : targetSrcColMap.keySet()) {
			if (occCols.contains(targetCol)) {
				occCol4UpdateSet.add(targetCol);
			} else if (coverCols.contains(targetCol)) {
				coverCol4UpdateSet.add(targetCol);
			} else if (rddCols.contains(targetCol)) {
				rddCol4UpdateSet.add(targetCol);
			}
		}

		if (occCol4UpdateSet.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("余额更新规则{0}至少需要配置一个发生数据字段。", "UpdateRule_0",
					"bos-biz-balance", getRuleNo()));
		}

		this.occCol4Update = Collections.unmodifiableSet(occCol4UpdateSet);
		this.coverCol4Update = Collections.unmodifiableSet(coverCol4UpdateSet);
		this.rddCol4Update = Collections.unmodifiableSet(rddCol4UpdateSet);
	}

	/**
	 * Gathers every source field referenced by the field, period and logic mappings, duplicates
	 * merged, and resolves each to its full path. Each resolution can also widen entryName or
	 * throw.
	 */
	private void parseSrcColFullNameMap() {
		Map<String, String> localSrcCols = new HashMap<>(36);
		MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(entityNumber);
		if (srcEntity instanceof BillEntityType) {
			srcNumberCol = ((BillEntityType) srcEntity).getBillNo();
		}

		Set<String> allBillCols = new HashSet<String>(64);
		allBillCols.addAll(targetSrcColMap.values());
		allBillCols.addAll(periodColMap.values());
		allBillCols.addAll(logicColMap.values());

		for (String col : allBillCols) {
			localSrcCols.put(col, getColFullName(srcEntity, col));
		}

		this.srcColFullNameMap = Collections.unmodifiableMap(localSrcCols);
	}

	private void handleCompatible(BalanceUpdateRuleElement ruleElement) {
		// Copies the occurrence columns so that adding the cover columns does not alter the
		// balance table's own set.
		Set<String> occEntyCols = new HashSet<>(balanceTB.getOccCols());
		occEntyCols.addAll(balanceTB.getCoverCols());
		BalUtil.handleCompatible(ruleElement, balanceTB.getKeyCols(), occEntyCols);
	}

	/**
	 * Mapping type "0" is a direct field copy, "4" a default value and "6" a formula; items of any
	 * other type are ignored.
	 */
	private void parseTargetSrcColMap(BalanceUpdateRuleElement ruleElement) {
		BalanceFieldMapPolicy colsMap = ruleElement.getFieldMapPolicy();
		List<BalanceFieldMapItem> items = colsMap.getBalanceFieldMapItems();
		Map<String, String> localColsMap = new HashMap<>(items.size());
		Map<String, Expr> localColExpr = new HashMap<>(2);
		List<String> localDefValCols = new ArrayList<>();
		Map<String, String> localQtyFormula = new HashMap<>(items.size());
		Set<String> localExtCols = new HashSet<>();
		for (BalanceFieldMapItem item : items) {
			String balCol = item.getTargetField();
			String billCol = item.getSourceField();
			String valType = item.getValType();
			if ("0".equals(valType)) {
				localColsMap.put(balCol, billCol);
			} else if ("4".equals(valType)) {
				localDefValCols.add(balCol);
			} else if ("6".equals(valType)) {
				localColExpr.put(balCol, parseExpr(item.getExpr()));
			}
		}
		this.targetSrcColMap = Collections.unmodifiableMap(localColsMap);
		this.qtyCalConf = Collections.unmodifiableMap(localQtyFormula);
		this.defValCOls = Collections.unmodifiableList(localDefValCols);
		this.colExpr = Collections.unmodifiableMap(localColExpr);

		for (String balField : localColsMap.keySet()) {
			localExtCols.remove(balField);
		}
		this.extCols = Collections.unmodifiableSet(localExtCols);
	}

	public Map<String, Expr> getColExpr() {
		return colExpr;
	}

	/**
	 * A null formula yields null. A parse failure is logged and also yields null instead of
	 * aborting initialization.
	 */
	private Expr parseExpr(BalanceFormula expr) {
		try {
			return expr == null ? null : FormulaEngine.parseFormula(expr.getExpression());
		} catch (Throwable e) {
			BalLogUtil.error("UpdateRule.parseExpr error", e);
			return null;
		}
	}

	public List<String> getDefValCols() {
		return defValCOls;
	}

	/**
	 * Builds the QFilter against the source entity's metadata; without a condition or a filter
	 * condition, filter remains null.
	 */
	private void parseFilter(BalanceUpdateRuleElement ruleElement) {
		BalanceCondition condition = ruleElement.getDfPolicy().getBalanceCondition();
		if (condition == null) {
			return;
		}
		FilterCondition fc = condition.getFilterCondition();
		if (fc == null) {
			return;
		}
		FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(ruleElement.getSourceEntityNumber()),
				fc);
		fb.buildFilter();
		this.filter = fb.getQFilter();
	}

	/**
	 * Returns a copy, so callers can combine it with other filters without changing the shared
	 * rule.
	 */
	public QFilter getFilter() {
		return this.filter == null ? null : filter.copy();
	}

	public Map<String, String> getTargetSrcColMap() {
		return targetSrcColMap;
	}

	/**
	 * Only operations in update count as forward; rollback operations do not.
	 */
	public boolean isForwardOp(String op) {
		return this.update.contains(op);
	}

	public int getUpdateType() {
		return this.updateType;
	}

	public Map<String, String> getSrcColFullNameMap() {
		return this.srcColFullNameMap;
	}

	public String getRuleNo() {
		return this.ruleNo;
	}

	/**
	 * Looks up the first path segment, then walks up the parent entities, prefixing each name,
	 * until it reaches the main entity. Example: "material.number" with material on entry "entry1"
	 * turns into "entry1.material.number", and "entry1" is recorded as the entry name. A header
	 * field returns unchanged. At most five parent levels are tried before it throws.
	 */
	private String getColFullName(MainEntityType srcEntity, String colName) {
		// 取首段属性名查找字段，再逐级向上拼出全路径
		String simpleName = colName;
		int index = colName.indexOf(".");
		if (index > 0) {
			simpleName = colName.substring(0, index);
		}
		IDataEntityProperty pro = srcEntity.findProperty(simpleName);
		if (pro == null) {
			throw new KDBizException(ResManager.loadKDString("余额更新规则{0}，字段映射解析失败:元数据{1}不存在字段{2}，请检查元数据或更新规则是否配置正确。", "UpdateRule_1", "bos-biz-balance", ruleNo,
							srcEntity.getName(), colName));
		}
		IDataEntityType parent = null;
		int count = 0;
		do {
			parent = parent == null ? pro.getParent() : parent.getParent();
			if (parent instanceof MainEntityType) {
				// 字段来自分录时，校验并记录分录名
				if (count > 0) {
					// simpleName now carries the entry chain plus the property name, so cutting at
					// the last dot leaves the entry path, e.g. "entry1.sub1".
					String currentEntryName = simpleName.substring(0, simpleName.lastIndexOf("."));
					checkAndUpdateEntryName(currentEntryName);
				}
				return colName;
			}
			colName = parent.getName() + "." + colName;
			simpleName = parent.getName() + "." + simpleName;
		} while (++count <= 4);
		throw new KDBizException(ResManager.loadKDString("余额更新规则{0}，元数据{1}循环解析字段{2}失败，请检查元数据或更新规则是否配置正确。", "UpdateRule_2", "bos-biz-balance", ruleNo,
						srcEntity.getName(), colName));
	}

	/**
	 * All mapped fields must lie on one entry chain, and the deeper path is kept. "entry1" then
	 * "entry1.sub1" leaves "entry1.sub1", while "entry1" then "entry2" throws.
	 */
	private void checkAndUpdateEntryName(String currentEntryName) {
		if (currentEntryName == null) {
			return;
		}
		if (entryName == null) {
			entryName = currentEntryName;
			return;
		}
		if (!entryName.equals(currentEntryName) && !entryName.startsWith(currentEntryName + ".")
				&& !currentEntryName.startsWith(entryName + ".")) {
			throw new KDBizException(ResManager.loadKDString("余额更新规则{0}，字段映射来源单据字段不能同时来自两个不同的分录{1}，{2}。", "UpdateRule_3", "bos-biz-balance",
					ruleNo, entryName, currentEntryName));
		}
		entryName = entryName.length() > currentEntryName.length() ? entryName : currentEntryName;
	}

	public BalanceTB getBalanceTB() {
		return balanceTB;
	}

	/**
	 * Matches both forward and rollback operations, including the two built-in markers.
	 */
	public boolean isMatchUpdate(String op) {
		return update.contains(op) || rollback.contains(op);
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Set<String> getUpdate() {
		return update;
	}

	@Override
	public String toString() {
		return "UpdateRule [entityNumber=" + entityNumber + ", ruleNo=" + ruleNo + "]";
	}

	public String getBalanceNo() {
		return balanceNo;
	}

	public String getSrcNumberCol() {
		return srcNumberCol;
	}

	/**
	 * Groups the occurrence and cover columns by the physical table that holds them, creating one
	 * UpdateCol per table when it is first seen.
	 */
	@Deprecated
	public Map<String, UpdateCol> getGroupUpdateCols() {
		Map<String, UpdateCol> tbCols = new HashMap<>(2);

		Set<String> occCols = getOccCol4Update();
		Map<String, String> colTbMap = balanceTB.getColTbMap();
		String tb = null;
		UpdateCol cols = null;
		for (String occCol : occCols) {
			tb = colTbMap.get(occCol);
			cols = tbCols.get(tb);
			if (cols == null) {
				cols = new UpdateCol(tb);
				tbCols.put(tb, cols);
			}
			cols.addOccCol(occCol);
		}

		Set<String> coverCols = getCoverCol4Update();
		for (String coverCol : coverCols) {
			tb = colTbMap.get(coverCol);
			cols = tbCols.get(tb);
			if (cols == null) {
				cols = new UpdateCol(tb);
				tbCols.put(tb, cols);
			}
			cols.addCoverCol(coverCol);
		}

		return Collections.unmodifiableMap(tbCols);
	}

	public Set<String> getCoverCol4Update() {
		return coverCol4Update;
	}

	public String getPerQtyType() {
		return perQtyType;
	}

	/**
	 * Builds a parameterised insert into the snapshot table with one placeholder per insert field,
	 * e.g. three fields give "(a,b,c) VALUES (?,?,?)".
	 */
	@Deprecated
	public String getInsertSql() {
		List<String> insertFields = this.getInsertFields();
		StringBuilder sql = new StringBuilder(" INSERT INTO ");
		sql.append(this.balanceTB.getSnapshotTb());
		sql.append(" (").append(StringUtils.join(insertFields, ',')).append(") VALUES (");
		for (int i = 0; i < insertFields.size(); i++) {
			if (i != 0) {
				sql.append(',');
			}
			sql.append('?');
		}
		sql.append(')');
		return sql.toString();
	}

	/**
	 * Computed from the cover columns on the first call and cached in updateCoverSqls.
	 */
	@Deprecated
	public Map<String, List<String>> getUpdateCoverSqls() {
		if (this.updateCoverSqls == null) {
			this.updateCoverSqls = this.getBalanceTB().getUpdateCoverSqls(this.getCoverCol4Update());
		}

		return this.updateCoverSqls;
	}

	/**
	 * Uses only id, matching equals, so two rules with the same id are interchangeable as map
	 * keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		UpdateRule other = (UpdateRule) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}
