/*
 * Describes one balance table for the current account at runtime, built from its entity metadata.
 * It records the table names, key columns, column-to-database-field and column-to-table-group
 * maps, and column sets grouped by business data type. It also generates parameterized UPDATE and
 * INSERT statements from these. Callers obtain instances only through getBalanceTB, which caches
 * one instance per account and table in static maps and rebuilds it when the shared version number
 * changes. Each generated SQL map pairs a statement text with the ordered list of logical column
 * names whose values bind to its "?" placeholders. Update maps are built lazily and kept in
 * instance fields, and the auxiliary tables (_kl, _kb, _tx, _as, _aq) are created on first request
 * if the database lacks them.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataType;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceEntity;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.RuntimeBalanceInfoMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor is private, so instances come only from getBalanceTB, which runs init before
 * exposing them.
 */
@SdkPublic
public class BalanceTB implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built instances keyed by account id concatenated with the balance table number, shared by
	 * all threads of the process.
	 */
	private static final Map<String, BalanceTB> CACHE_TB = new ConcurrentHashMap<>();
	/**
	 * For the same key, the version each cached instance was built against; getBalanceTB compares
	 * it with the version held by BalanceRuleCacheUtils.
	 */
	private static final Map<String, Long> CACHE_TB_VERSION = new ConcurrentHashMap<>();

	/**
	 * Stays -1 until getBalanceTB assigns the version it checked; equals and hashCode use it
	 * together with name.
	 */
	private Long version = -1L;
	private String name;
	private DBRoute dbRoute;
	private String tb;
	private String snapshotTb;

	/**
	 * 维度字段  作为key
	 */
	private List<String> keyCols;

	/**
	 * 字段对应数据库表字段
	 */
	private Map<String, String> colFieldMap;
	private String mainOccCol;

	/**
	 * Either "period" or "realtime"; getBalanceInfo throws for any other value, so after init it
	 * is always one of the two.
	 */
	private String type;
	private String periodCol;

	private String endPeriodCol;

	/**
	 * First MT-typed column found, or null when the table has none; the update-SQL builders then
	 * leave out the modify-time assignment.
	 */
	private String modifyTimeCol;

	/**
	 * 字段的数据类型
	 */
	private Map<BizDataType, Set<String>> colType;
	/**
	 * True for "period" tables; it selects the period-based SQL builders and the INIT columns as
	 * quantity columns.
	 */
	private boolean isPerBal;
	/**
	 * 字段对应数据库表；主表名为空字符串
	 */
	private Map<String, String> colTbMap;

	/**
	 * True only when both the system status and the custom status read "0".
	 */
	private boolean enable;

	private String snapshotPolicy;

	private List<String> plugins;

	/**
	 * 键列的字段类型
	 */
	private Map<String, DataType> keyColType;
	/**
	 * 可赋值字段列字段类型
	 */
	private Map<String, DataType> coverColType;

	/**
	 * True when every OCC and COVER column, and the modify-time column if present, maps to the
	 * main table group ""; getUpdateSql returns null when false.
	 */
	private boolean onlyMainTb;

	/**
	 * "A" synchronous, "B" asynchronous with automatic partitioning, "C" asynchronous;
	 * getBalanceInfo resets any other value to "A".
	 */
	private String updateType = "A";

	public String getUpdateType() {
		return updateType;
	}

	/**
	 * 单据块异步更新
	 *
	 * @return boolean
	 */
	public boolean isAsyncUpdate() {
		return "C".equals(updateType);
	}

	/**
	 * 单据块异步—自动分区
	 *
	 * @return boolean
	 */
	public boolean isPartAsyncUpdate() {
		return "B".equals(updateType);
	}

	public boolean isSyncUpdate() {
		return "A".equals(updateType);
	}

	/**
	 * 获取相关类型的所有字段
	 *
	 * @param types 类型列表
	 * @return 类型对应的字段集合
	 */
	public Set<String> getColsByDataType(BizDataType... types) {
		// Returns a new set on each call, so callers may add or remove entries (isOnlyMainTb and
		// getColList4RecordSplit do). Types with no columns are skipped, and null varargs yield an
		// empty set. colType must already be loaded by init.
		Set<String> cols = new HashSet<>(8);
		if (types != null) {
			for (BizDataType type : types) {
				Set<String> typeCols = colType.get(type);
				if (typeCols == null || typeCols.isEmpty()) {
					continue;
				}
				cols.addAll(typeCols);
			}
		}
		return cols;
	}

	/**
	 * Union of the columns of every data type in colType.
	 */
	public Set<String> getAllTypeCols() {
		Set<String> cols = new HashSet<>(8);
		for (Set<String> value : colType.values()) {
			cols.addAll(value);
		}
		return cols;
	}

	public String getPeriodCol() {
		return periodCol;
	}

	public String getEndPeriodCol() {
		return endPeriodCol;
	}

	public Map<String, DataType> getKeyColType() {
		return keyColType;
	}

	public Map<String, DataType> getCoverColType() {
		return coverColType;
	}

	public Long getVersion() {
		return version;
	}

	public static Long getLocalVersion(String balanceTb) {
		// The key has the same layout as in getBalanceTB; the result is null when this account has
		// never loaded the table in this process.
		String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
		return CACHE_TB_VERSION.get(cacheKey);
	}

	public static BalanceTB getBalanceTB(String balanceTb) {
		String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
		/*
		 * 每次对象获取之前，检测其缓存版本和本地版本是否一致
		 * 如果不一致，则重新创建新对象
		 * 如果一致，直接返回本地缓存对象
		 */
		Long localVersion = getLocalVersion(balanceTb);
		// A null shared version triggers updateBalVersion, which supplies a fresh one; the local
		// instance is dropped and rebuilt against it.
		Long cacheVersion = BalanceRuleCacheUtils.getBalTBVersion(balanceTb);
		if (cacheVersion == null) {
			CACHE_TB.remove(cacheKey);
			localVersion = BalanceRuleCacheUtils.updateBalVersion(balanceTb);
			CACHE_TB_VERSION.put(cacheKey, localVersion);
		} else {
			// Example: local 3 and shared 5 → the cached instance is removed, localVersion becomes
			// 5, and a new instance is built below; equal versions keep the cached one.
			if (!cacheVersion.equals(localVersion)) {
				CACHE_TB.remove(cacheKey);
				localVersion = cacheVersion;
				CACHE_TB_VERSION.put(cacheKey, localVersion);
			}
		}
		BalanceTB tb = CACHE_TB.get(cacheKey);
		if (tb == null) {
			// The version is set before init so the instance records the version it was built for.
			// If init throws KDBizException, nothing is put into CACHE_TB.
			tb = new BalanceTB();
			tb.version = localVersion;
			tb.init(balanceTb);
			CACHE_TB.put(cacheKey, tb);
		}

		return tb;
	}

	private BalanceTB() {
	}

	private RuntimeBalanceInfoMeta getBalanceInfo(String balanceTb) {

		// Returns null when no entity id exists for the number, and init turns that into an error.
		// As side effects it sets type, isPerBal and updateType, which later init steps depend on.
		String id = new MetadataReader().loadIdByNumber(balanceTb, MetaCategory.Entity);
		if (StringUtils.isBlank(id)) {
			return null;
		}
		EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
		BalanceEntity entity = (BalanceEntity) meta.getRootEntity();
		RuntimeBalanceInfoMeta balMeta = entity.buildBalanceInfoMeta(meta);

		this.type = balMeta.getBalanceType();

		if (!"period".equals(type) && !"realtime".equals(type)) {
			throw new KDBizException(ResManager.loadKDString("不支持的余额类型type={0}。",
					"BalanceTB_0", "bos-biz-balance", type));
		}
		this.isPerBal = "period".equals(type);

		// 更新方式，同步 异步 异步自动分区
		this.updateType = balMeta.getUpdatePolicy();
		// Normalises any unknown update policy to synchronous.
		if (!"A".equals(updateType) &&
				!"B".equals(updateType) &&
				!"C".equals(updateType)
		) {
			updateType = "A";
		}

		return balMeta;
	}

	public String getType() {
		return type;
	}

	/**
	 * Order matters. colType must be loaded before any getColsByDataType call. colFieldMap and
	 * colTbMap must exist before the SQL and insert-column builders, and modifyTimeCol must be set
	 * before isOnlyMainTb reads it.
	 */
	private void init(String balanceTb) {

		BalLogUtil.info("BalanceTB init start:" + balanceTb);

		RuntimeBalanceInfoMeta info = getBalanceInfo(balanceTb);
		if (info == null) {
			throw new KDBizException(ResManager.loadKDString("余额表{0}不存在。",
					"BalanceTB_1", "bos-biz-balance", balanceTb));
		}
		this.name = balanceTb;
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(this.name);
		this.dbRoute = DBRoute.of(entityType.getDBRouteKey());
		this.tb = info.getTableName();
		this.snapshotTb = info.getSnapshotTable();
		this.snapshotPolicy = info.getSnapshotPolicy();

		enable = ("0".equals(info.getSysStatus()) && "0".equals(info.getCustStatus()));

		this.colType = loadBizData(info.getFieldsXML());

		List<String> localDimCols = new ArrayList<>(16);
		localDimCols.addAll(getColsByDataType(BizDataType.DIM, BizDataType.MAIN));
		// Sorting gives keyCols a stable alphabetical order, independent of HashSet iteration.
		Collections.sort(localDimCols);
		this.keyCols = Collections.unmodifiableList(localDimCols);

		Map<String, IDataEntityProperty> cols = entityType.getAllFields();
		Map<String, String> colMap = new HashMap<>(cols.size());
		Map<String, String> colTbMap = new HashMap<>(cols.size());
		for (IDataEntityProperty col : cols.values()) {
			colMap.put(col.getName(), col.getAlias());

			// No group maps to "", and group g maps to "_g". The builders append this suffix to
			// tb, so group "x" on table "t" targets "tx"'s sibling "t_x".
			String group = col.getTableGroup();
			colTbMap.put(col.getName(), (group == null) ? "" : ("_" + group));
		}
		this.colFieldMap = Collections.unmodifiableMap(colMap);
		this.colTbMap = Collections.unmodifiableMap(colTbMap);

		parsePlugins(info.getPluginClass());

		this.mainOccCol = info.getMainOccCol();

		// 查找期间、结束期间字段
		if (isPerBal) {
			Set<String> col = getColsByDataType(BizDataType.PER);
			if (col.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("余额表{0}不存在期间字段，请检查元数据。",
						"BalanceTB_2", "bos-biz-balance", balanceTb));
			}
			this.periodCol = (String) col.toArray()[0];
			col = getColsByDataType(BizDataType.ENDPER);
			if (col.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("余额表{0}不存在结束期间字段，请检查元数据。",
						"BalanceTB_3", "bos-biz-balance", balanceTb));
			}
			this.endPeriodCol = (String) col.toArray()[0];
		} else {
			// keyColType is filled only for realtime tables and stays null for period tables.
			this.keyColType = Collections.unmodifiableMap(buildColDataType(cols, keyCols));
		}


		// Throws through buildColDataType if a COVER column has no matching entity property.
		this.coverColType = Collections.unmodifiableMap(buildColDataType(cols, getCoverCols()));

		Set<String> mtCols = getColsByDataType(BizDataType.MT);
		if (!mtCols.isEmpty()) {
			this.modifyTimeCol = mtCols.toArray(new String[0])[0];
		}
		// Insert columns, the main-table flag and the occupied-app cache are derived last, after
		// all column maps and special columns are known.
		setInsertCols();
		this.onlyMainTb = isOnlyMainTb();
		initOccTb();
		BalLogUtil.info("BalanceTB init end");
	}

	/**
	 * 余额表的占用、赋值字段是否都在主表中
	 */
	private boolean isOnlyMainTb() {
		// A column missing from colTbMap gives null, which is not "", so it also makes the result
		// false.
		Set<String> cols = getColsByDataType(BizDataType.OCC, BizDataType.COVER);
		if (this.modifyTimeCol != null) {
			cols.add(this.modifyTimeCol);
		}
		for (String col : cols) {
			if (!("").equals(colTbMap.get(col))) {
				return false;
			}
		}
		return true;
	}

	public String getModifyTimeCol() {
		return modifyTimeCol;
	}

	private void checkAndCreateUpdateLockTb(String updateLockTb) {
		// The DDL runs only when the table is absent on this table's own route.
		if (!DB.exitsTable(this.dbRoute, updateLockTb)) {
			String[] sqls = BalTbUtil.getCreateUpdateLockTbSQL(updateLockTb);
			BalTbUtil.executeDDL(this.dbRoute, sqls);
		}
	}

	/**
	 * One checker per auxiliary table kind. Each remembers which database routes already have its
	 * table, so each route is checked at most once per instance.
	 */
	private final TBChecker txTbChecker = new TBChecker();

	private final TBChecker asyncInfoTbChecker = new TBChecker();

	private final TBChecker tempAsyncInfoTbChecker = new TBChecker();

	private String updateLockTb;

	private String colBackTb;

	/**
	 * Memoized SQL maps, built on first use. The rollback and normal variants are stored
	 * separately.
	 */
	private Map<String, List<String>> updateSql;
	private Map<String, List<String>> updateSql4Rollback;
	private Map<String, List<String>> updateQtySql;
	private Map<String, List<String>> updateCoverSql;

	private Map<String, List<String>> updateModifyTimeSql;

	/**
	 * Reference-type (complex) properties take the data type of the referenced entity's primary
	 * key. A column with no property throws KDBizException naming the table and column.
	 */
	private Map<String, DataType> buildColDataType(Map<String, IDataEntityProperty> colPros, Collection<String> cols) {
		Map<String, DataType> colDataTypes = new HashMap<>(32);
		for (String col : cols) {
			IDataEntityProperty o = colPros.get(col);
			if (o == null) {
				throw new KDBizException(ResManager.loadKDString("余额表{0}不存在字段{1}，请检查元数据。",
						"BalanceTB_4", "bos-biz-balance", name, col));
			}

			if (o instanceof IComplexProperty) {
				o = ((IComplexProperty) o).getComplexType().getPrimaryKey();
			}
			colDataTypes.put(col, DataSetDataType.getDataType(o.getPropertyType()));
		}
		return colDataTypes;
	}

	/**
	 * Name is the main table plus "_kl", upper-cased. The existence check and creation happen once
	 * per instance, on the first call.
	 */
	public String getUpdateLockTb() {
		if (updateLockTb == null) {
			String tb = getTb() + "_kl";
			tb = tb.toUpperCase(Locale.ENGLISH);
			checkAndCreateUpdateLockTb(tb);
			updateLockTb = tb;
		}
		return updateLockTb;
	}

	public String getColBackTb() {
		// Only realtime tables get a "_kb" table; for period tables this always returns null.
		if (colBackTb == null && isRealBal()) {
			String tb = getTb() + "_kb";
			tb = tb.toUpperCase(Locale.ENGLISH);
			checkAndCreateColBackTb(tb);
			colBackTb = tb;
		}
		return colBackTb;
	}

	private void checkAndCreateColBackTb(String tb) {
		if (!DB.exitsTable(this.dbRoute, tb)) {
			String[] sqls = BalTbUtil.getCreateColBackSQL(tb);
			BalTbUtil.executeDDL(this.dbRoute, sqls);
		}
	}

	private void initOccTb() {
		// Reads the bal_occurred_dbs rows for this balance and records each app+type concatenation
		// as both key and value. An empty concatenation is skipped.
		QFilter fs = new QFilter("bal", "=", this.name);

		DynamicObjectCollection occInfos = QueryServiceHelper.query("bal_occurred_dbs", "app,type",
				fs.toArray());

		for (DynamicObject occInfo : occInfos) {
			String cacheKey = occInfo.getString("app") + occInfo.getString("type");
			if (!cacheKey.isEmpty()) {
				this.occAppCache.put(cacheKey, cacheKey);
			}
		}
	}

	public String getOrCreateTxTb(DBRoute occDb) {
		// Returns the name in its original case, while TBChecker upper-cases it for the existence
		// check and DDL.
		String tb = getTb() + "_tx";
		txTbChecker.checkOrCreateTB(occDb, tb, BalTbUtil::getCreateTxTbSQL);
		return tb;
	}

	public String getOrCreateAsyncInfoTb(DBRoute occDb) {
		String tb = getTb() + "_as";
		asyncInfoTbChecker.checkOrCreateTB(occDb, tb, BalTbUtil::getCreateAsyncInfoTbSQL);
		return tb;
	}

	public String getOrCreateTempAsyncInfoTb(DBRoute occDb) {
		String tb = getTb() + "_aq";
		tempAsyncInfoTbChecker.checkOrCreateTB(occDb, tb, BalTbUtil::getCreateTempAsyncInfoTbSQL);
		return tb;
	}

	/**
	 * Supplies the DDL statements for a given table name; TBChecker calls it only when the table
	 * is absent.
	 */
	@FunctionalInterface
	private interface CreateTBFunc {
		String[] getSql(String tb);
	}

	/**
	 * Double-checked creation. The unlocked contains test is the fast path, and the recheck under
	 * lock keeps the DDL from running twice for one route key. The cache is keyed by route only,
	 * so each checker serves a single table name.
	 */
	private static class TBChecker {
		final Set<String> cache;

		final Object lock;

		TBChecker() {
			this.cache = ConcurrentHashMap.newKeySet(2);
			this.lock = new Object();
		}

		void checkOrCreateTB(DBRoute occDb, String tb, CreateTBFunc func) {
			String dbKey = occDb.getRouteKey();
			if (cache.contains(dbKey)) {
				return;
			}
			BalLogUtil.info("checkOrCreateTB start : dbKey = " + occDb + ", tb = " + tb);
			tb = tb.toUpperCase(Locale.ENGLISH);
			synchronized (lock) {
				if (!cache.contains(dbKey)) {
					// 表不存在时建表
					if (DB.exitsTable(occDb, tb)) {
						BalLogUtil.info("checkOrCreateTB already exist : dbKey = " + occDb + ", tb = " + tb);
					} else {
						BalTbUtil.executeDDL(occDb, func.getSql(tb));
						BalLogUtil.info("checkOrCreateTB success : dbKey = " + occDb + ", tb = " + tb);
					}
					cache.add(dbKey);
				}
			}
		}
	}

	public String getSnapshotPolicy() {
		return snapshotPolicy;
	}

	public String getMainOccCol() {
		return mainOccCol;
	}

	/**
	 * The JSON maps column name to type code, and this inverts it. Example: {"a":X,"b":X,"c":Y}
	 * becomes {X:{a,b}, Y:{c}}.
	 */
	private Map<BizDataType, Set<String>> loadBizData(String fieldsXML) {
		Map<String, String> dataMap = SerializationUtils.fromJsonString(fieldsXML, Map.class);
		Map<BizDataType, Set<String>> result = new HashMap<>(8);
		for (Map.Entry<String, String> data : dataMap.entrySet()) {
			BizDataType bizType = BizDataType.getType(data.getValue());
			Set<String> cols = result.computeIfAbsent(bizType, k -> new HashSet<>());
			cols.add(data.getKey());
		}
		return result;
	}

	/**
	 * Blank input yields an empty list, so getPlugins never returns null after init.
	 */
	private void parsePlugins(String plugins) {
		if (!StringUtils.isBlank(plugins)) {
			List<String> pluginList = SerializationUtils.fromJsonStringToList(plugins, String.class);
			this.plugins = Collections.unmodifiableList(pluginList);
		} else {
			this.plugins = Collections.emptyList();
		}
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public Map<String, String> getColFieldMap() {
		return colFieldMap;
	}

	public String getName() {
		return name;
	}

	public String getTb() {
		return tb;
	}

	public String getSnapshotTb() {
		return snapshotTb;
	}

	/**
	 * Derived from tb on every call; no existence check is made here.
	 */
	public String getTmpSnapshotTb() {
		return tb + "_tp";
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public List<String> getKeyCols() {
		return keyCols;
	}

	public Set<String> getOccCols() {
		return getColsByDataType(BizDataType.OCC);
	}

	public Set<String> getCoverCols() {
		return getColsByDataType(BizDataType.COVER);
	}

	/**
	 * Appends "_sp"; setInsertCols uses it to name snapshot fields of quantity columns.
	 */
	public static String parse2SnapName(String col) {
		return col + "_sp";
	}

	/**
	 * Identity is name plus version, so an instance rebuilt after a version change is not equal to
	 * the old one.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BalanceTB balanceTB = (BalanceTB) o;
		return Objects.equals(version, balanceTB.version) && Objects.equals(name, balanceTB.name);
	}

	public boolean isEnable() {
		return enable;
	}

	public Map<String, String> getColTbMap() {
		return colTbMap;
	}

	/**
	 * Quantity columns are INIT for period tables and OCC for realtime ones. There are no cover
	 * columns and no modify-time assignment.
	 */
	public Map<String, List<String>> getUpdateQtySql() {
		if (updateQtySql == null) {
			Set<String> qtyCols = isPerBal ? getColsByDataType(BizDataType.INIT) : getColsByDataType(BizDataType.OCC);
			updateQtySql = parseUpdateSql(qtyCols, Collections.emptySet(), false);
		}
		return updateQtySql;
	}

	/**
	 * For period tables the extra "period >= ?" condition updates the given period's row and every
	 * later one. The map is empty when there is no MT column.
	 */
	public Map<String, List<String>> getUpdateModifyTimeSql() {
		if (updateModifyTimeSql == null) {
			Map<String, List<String>> sqls;
			if (this.modifyTimeCol == null) {
				sqls = Collections.emptyMap();
			} else {
				sqls = new HashMap<>(1);
				List<String> cols = new ArrayList<>(3);
				StringBuilder sql = new StringBuilder(" UPDATE ");
				sql.append(getTb()).append(" SET ").append(colFieldMap.get(modifyTimeCol));
				// Binds modifyTimeCol, then keycol, then periodCol for period tables, in the order
				// of the cols list.
				sql.append("= ? ").append(" WHERE ").append("fkeycol").append("=? ");
				cols.add(this.modifyTimeCol);
				cols.add("keycol");
				if (this.isPerBal) {
					sql.append(" AND ").append(colFieldMap.get(this.periodCol)).append(">=? ");
					cols.add(this.periodCol);
				}
				sqls.put(sql.toString(), Collections.unmodifiableList(cols));
			}
			updateModifyTimeSql = Collections.unmodifiableMap(sqls);
		}
		return updateModifyTimeSql;
	}

	// 获取全部字段更新语句
	public Map<String, List<String>> getUpdateSql(boolean isRollback) {
		// Null signals that some occupied or cover column lives in an extension table, so no
		// single combined update exists.
		if (!onlyMainTb) {
			return null;
		}

		Map<String, List<String>> sqls = isRollback ? updateSql4Rollback : updateSql;

		if (sqls == null) {
			Set<String> qtyCols = isPerBal ? getColsByDataType(BizDataType.INIT) : getColsByDataType(BizDataType.OCC);
			// The rollback variant leaves out cover columns, so a rollback reverses only
			// quantities. Only the normal variant adds the modify-time column when one exists.
			sqls = parseUpdateSql(qtyCols, isRollback ? Collections.emptySet() : getCoverCols(), true);
			if (isRollback) {
				updateSql4Rollback = sqls;
			} else {
				updateSql = sqls;
			}
		}

		return sqls;
	}

	/**
	 * 根据占用/更新范围解析更新SQL
	 */
	private Map<String, List<String>> parseUpdateSql(Set<String> qtyCols, Set<String> coverCols,
													 boolean addModifyTimeCol) {
		Map<String, List<String>> colGroup = new HashMap<>(4);
		// 按占用/更新所属表分组
		groupCols(colGroup, qtyCols);
		groupCols(colGroup, coverCols);

		Map<String, List<String>> sqls = new HashMap<>(4);
		for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
			String tb = entry.getKey();
			List<String> tbCols = entry.getValue();
			if (isPerBal) {
				if (StringUtils.isBlank(tb)) {
					addPeriodMainTbSql(sqls, tbCols, qtyCols, addModifyTimeCol);
				} else {
					addPeriodExtTbSql(sqls, tb, tbCols, qtyCols);
				}
				if (!qtyCols.isEmpty()) {
					// colGroup.get(tb) is the same list as tbCols.
					addYearPeriodSql(sqls, tb, colGroup.get(tb), qtyCols);
				}
			} else {
				if (StringUtils.isBlank(tb)) {
					addRealMainTbSql(sqls, tbCols, qtyCols, addModifyTimeCol);
				} else {
					addRealExtTbSql(sqls, tb, tbCols, qtyCols);
				}
			}
		}
		return Collections.unmodifiableMap(sqls);
	}

	/**
	 * Builds cover-only statements for the given columns each time without caching; an empty set
	 * gives an empty map.
	 */
	public Map<String, List<String>> getUpdateCoverSqls(Set<String> coverCols) {
		if (coverCols.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<String> qtyCols = Collections.emptySet();
		return parseUpdateSql(qtyCols, coverCols, false);
	}

	/**
	 * 生成更新赋值sql
	 */
	public Map<String, List<String>> getUpdateCoverSqls() {
		if (updateCoverSql == null) {
			updateCoverSql = getUpdateCoverSqls(getCoverCols());
		}
		return updateCoverSql;
	}

	/**
	 * 实时余额-生成扩展表的更新sql
	 */
	private void addRealExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
								 Set<String> occCols) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		sql.append(tb).append(tbExt).append(" SET ");
		concatSet(allCols, occCols, sql);
		sql.append(" WHERE ").append("fid").append("= (SELECT ");
		sql.append("fid").append(" FROM ").append(tb);
		sql.append(" WHERE ").append("fkeycol").append("=?)");
		List<String> cols = new ArrayList<>(allCols.size());
		for (String allCol : allCols) {
			if (!occCols.contains(allCol)) {
				cols.add(parseCoverFlag(allCol));
			}
			cols.add(allCol);
		}
		cols.add("keycol");
		cols = Collections.unmodifiableList(cols);
		sqls.put(sql.toString(), cols);
	}

	/**
	 * 实时余额-生成主表的更新sql
	 */
	private void addRealMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> occCols,
								  boolean addModifyTimeCol) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		sql.append(tb).append(" SET ");
		concatSet(allCols, occCols, sql);
		List<String> cols = new ArrayList<>(allCols.size());
		for (String allCol : allCols) {
			if (!occCols.contains(allCol)) {
				cols.add(parseCoverFlag(allCol));
			}
			cols.add(allCol);
		}
		if (addModifyTimeCol && this.modifyTimeCol != null) {
			sql.append(',').append(colFieldMap.get(this.modifyTimeCol)).append(" = ? ");
			cols.add(this.modifyTimeCol);
		}
		sql.append(" WHERE ").append("fkeycol").append("=?");
		cols.add("keycol");
		cols = Collections.unmodifiableList(cols);
		sqls.put(sql.toString(), cols);
	}

	/**
	 * 拼接SET部分（占用字段做累加处理）
	 */
	private void concatSet(List<String> allCols, Set<String> occCols, StringBuilder sql) {
		int i = 0;
		for (String col : allCols) {
			String fcol = colFieldMap.get(col);
			if (i > 0) {
				sql.append(',');
			}
			if (occCols.contains(col)) {
				sql.append(fcol).append('=').append(fcol).append("+?");
			} else {
				appendSetCoverCol(sql, fcol);
			}
			i++;
		}
	}

	/**
	 * 对列根据所属表进行分组
	 */
	private void groupCols(Map<String, List<String>> colsGroup, Collection<String> cols) {
		Map<String, String> colTbMap = getColTbMap();
		for (String qtyCol : cols) {
			String colTb = colTbMap.get(qtyCol);
			List<String> tbCols = colsGroup.computeIfAbsent(colTb, (k) -> new ArrayList<>(16));
			tbCols.add(qtyCol);
		}
	}

	/**
	 * 更新年度收入、发出字段的sql
	 */
	private void addYearPeriodSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
								  Set<String> qtyCols) {
		int size = allCols.size() * 2;
		List<String> setParts = new ArrayList<>(size);
		List<String> params = new ArrayList<>(size + 3);
		parseSetPartAndParams(allCols, setParts, params, qtyCols);
		if (!params.isEmpty()) {
			String fperiodCol = this.colFieldMap.get(this.periodCol);
			String fendPeriodCol = this.colFieldMap.get(this.endPeriodCol);
			StringBuilder sql = new StringBuilder(" UPDATE ");
			sql.append(tb).append(tbExt).append(" SET ");
			sql.append(String.join(",", setParts));
			if (StringUtils.isBlank(tbExt)) {
				sql.append(" WHERE ").append("fkeycol").append("=? AND ");
				sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<? AND ")
						.append(fendPeriodCol).append(">? ");
			} else {
				sql.append(" WHERE ").append("fid");
				sql.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
				sql.append(" WHERE ").append("fkeycol").append(" = ? AND ");
				sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<? AND ")
						.append(fendPeriodCol).append(">? ) ");
			}
			params.add("keycol");
			params.add("per_year_start");
			params.add("per_year_end");
			params.add("per_year_start");
			sqls.put(sql.toString(), params);
		}
	}

	/**
	 * 年度收入、发出字段的set语句及参数
	 */
	private void parseSetPartAndParams(List<String> allCols, List<String> setParts, List<String> params,
									   Set<String> qtyCols) {
		// For quantity column q, "q_yearin" is bound to "q_in" and "q_yearout" to "q_out". Each is
		// added only if present among the YEAR_IN or YEAR_OUT columns.
		Set<String> tbYearQtyCols = getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
		for (String col : allCols) {
			if (qtyCols.contains(col)) {
				String yearCol = col + "_yearin";
				if (tbYearQtyCols.contains(yearCol)) {
					String fyearCol = colFieldMap.get(yearCol);
					setParts.add(fyearCol + "=" + fyearCol + " + ? ");
					params.add(col + "_in");
				}
				yearCol = col + "_yearout";
				if (tbYearQtyCols.contains(yearCol)) {
					String fyearCol = colFieldMap.get(yearCol);
					setParts.add(fyearCol + "=" + fyearCol + " + ? ");
					params.add(col + "_out");
				}
			}
		}
	}

	/**
	 * 期间余额-生成扩展表的更新sql
	 */
	private void addPeriodExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
								   Set<String> qtyCols) {
		StringBuilder sql1 = new StringBuilder(" UPDATE ");// 更新本期间之后的数据
		sql1.append(tb).append(tbExt).append(" SET ");
		StringBuilder sql2 = new StringBuilder(" UPDATE ");// 更新本期间的数据
		sql2.append(tb).append(tbExt).append(" SET ");
		List<String> paramCols1 = new ArrayList<>(allCols.size() * 4);
		List<String> paramCols2 = new ArrayList<>(allCols.size() * 2);
		Map<String, String> colFieldMap = getColFieldMap();
		String fperiodCol = colFieldMap.get(this.periodCol);
		String fendPeriodCol = colFieldMap.get(this.endPeriodCol);
		int i = 0;
		boolean hasQtyCols = false;
		for (String setCol : allCols) {
			if (i++ > 0) {
				sql1.append(',');
				sql2.append(',');
			}
			if (qtyCols.contains(setCol)) {// 数量字段，增量调整
				hasQtyCols = true;
				String inQtyCol = setCol + "_in";
				String outQtyCol = setCol + "_out";
				String balQtyCol = setCol + "_bal";
				String fqtyCol = colFieldMap.get(setCol);
				String finQtyCol = colFieldMap.get(inQtyCol);
				String foutQtyCol = colFieldMap.get(outQtyCol);
				String fbalQtyCol = colFieldMap.get(balQtyCol);
				sql1.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
				sql1.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ?,");
				sql1.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ?,");
				sql1.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				paramCols1.add(setCol);
				paramCols1.add(inQtyCol);
				paramCols1.add(outQtyCol);
				paramCols1.add(balQtyCol);
				sql2.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
				sql2.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				paramCols2.add(balQtyCol);
				paramCols2.add(balQtyCol);
			} else {
				appendSetCoverCol(sql1, colFieldMap.get(setCol));
				appendSetCoverCol(sql2, colFieldMap.get(setCol));
				paramCols1.add(parseCoverFlag(setCol));
				paramCols1.add(setCol);
				paramCols2.add(parseCoverFlag(setCol));
				paramCols2.add(setCol);
			}
		}
		sql1.append(" WHERE ").append("fid");
		sql1.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
		sql1.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol);
		// The strict ">" keeps sql1 from touching the row that sql2 updates, so no row gets both
		// adjustments.
		sql1.append(hasQtyCols ? " > ? AND " : (" >= ? AND "));
		sql1.append(fendPeriodCol).append(">? ) ");
		paramCols1.add("keycol");
		paramCols1.add(this.periodCol);
		paramCols1.add(this.periodCol);

		sql2.append(" WHERE ").append("fid");
		sql2.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
		sql2.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol);
		sql2.append(hasQtyCols ? " = ? AND " : (" >= ? AND "));
		sql2.append(fendPeriodCol).append(">? ) ");
		paramCols2.add("keycol");
		paramCols2.add(this.periodCol);
		paramCols2.add(this.periodCol);
		paramCols1 = Collections.unmodifiableList(paramCols1);
		paramCols2 = Collections.unmodifiableList(paramCols2);
		sqls.put(sql1.toString(), paramCols1);
		if (hasQtyCols) {
			sqls.put(sql2.toString(), paramCols2);
		}
	}

	/**
	 * 期间余额-生成主表的更新sql
	 */
	private void addPeriodMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> qtyCols,
									boolean addModifyTimeCol) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		List<String> cols = new ArrayList<>(allCols.size() * 9 + 2);
		sql.append(tb).append(" SET ");

		Map<String, String> colFieldMap = getColFieldMap();
		String fperiodCol = colFieldMap.get(this.periodCol);
		String fendPeriodCol = colFieldMap.get(this.endPeriodCol);
		int i = 0;
		for (String setCol : allCols) {
			if (i++ > 0) {
				sql.append(",");
			}
			if (qtyCols.contains(setCol)) {// 数量字段，使用case when 按期间进行增量调整
				String inQtyCol = setCol + "_in";
				String outQtyCol = setCol + "_out";
				String balQtyCol = setCol + "_bal";
				String fqtyCol = colFieldMap.get(setCol);
				String finQtyCol = colFieldMap.get(inQtyCol);
				String foutQtyCol = colFieldMap.get(outQtyCol);
				String fbalQtyCol = colFieldMap.get(balQtyCol);
				sql.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ? + ").append("(? - ?) * CASE WHEN ")
						.append(fperiodCol).append("= ? THEN 0 ELSE 1 END,");
				sql.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
						.append("= ? THEN 1 ELSE 0 END,");
				sql.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
						.append("= ? THEN 1 ELSE 0 END,");
				sql.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				cols.add(setCol);
				cols.add(inQtyCol);
				cols.add(outQtyCol);
				// Each quantity column binds nine values in SET order: q, q_in, q_out, period,
				// q_in, period, q_out, period, q_bal.
				cols.add(this.periodCol);
				cols.add(inQtyCol);
				cols.add(this.periodCol);
				cols.add(outQtyCol);
				cols.add(this.periodCol);
				cols.add(balQtyCol);
			} else {
				appendSetCoverCol(sql, colFieldMap.get(setCol));
				cols.add(parseCoverFlag(setCol));
				cols.add(setCol);
			}
		}
		if (addModifyTimeCol && this.modifyTimeCol != null) {
			sql.append(',').append(colFieldMap.get(this.modifyTimeCol)).append(" = ? ");
			cols.add(this.modifyTimeCol);
		}
		// Binds keycol, then periodCol twice: once for "period >= ?" and once for "end period >
		// ?".
		sql.append(" WHERE ").append("fkeycol");
		sql.append("=? AND ").append(fperiodCol).append(">=? AND ").append(fendPeriodCol)
				.append(">").append(" ? ");
		cols.add("keycol");
		cols.add(this.periodCol);
		cols.add(this.periodCol);
		cols = Collections.unmodifiableList(cols);
		sqls.put(sql.toString(), cols);
	}

	/**
	 * The first "?" is the cover flag and the second the new value. Only flag '1' overwrites the
	 * column; any other flag keeps the current value.
	 */
	private void appendSetCoverCol(StringBuilder sql, String col) {
		sql.append(col).append(" = CASE ")// 赋值类型字段赋值，COVERFLAG:更新字段标识
				.append("? WHEN '1' THEN ? ELSE ").append(col).append(" END ");
	}

	public Map<BizDataType, Set<String>> getColType() {
		return colType;
	}

	/**
	 * Logical name of the parameter that carries a cover column's flag for appendSetCoverCol.
	 */
	public static String parseCoverFlag(String col) {
		return col + "_flag";
	}

	/**
	 * Memoizes the "old_"-prefixed name for each column across threads.
	 */
	private final Map<String, String> oldColCache = new ConcurrentHashMap<>(32);
	private List<String> insertCols;
	private List<String> insertFields;

	public String toOldSpCol(String col) {
		return oldColCache.computeIfAbsent(col, (c) -> "old_" + c);
	}

	public boolean isPerBal() {
		return isPerBal;
	}

	public boolean isRealBal() {
		return !isPerBal;
	}

	/**
	 * Inserts into the "_tp" table with one placeholder per insert field, and fcreatetime is
	 * filled by NOW(). Example: fields a,b,c → "(a,b,c,fcreatetime) VALUES (?,?,?,NOW())". Values
	 * bind in getInsertCols order.
	 */
	public String getInsertSql() {
		List<String> insertFields = getInsertFields();
		StringBuilder sql = new StringBuilder(" INSERT INTO ");
		sql.append(getTmpSnapshotTb());
		sql.append(" (").append(StringUtils.join(insertFields, ',')).append(',')
				.append("fcreatetime").append(") VALUES (");
		for (int i = 0; i < insertFields.size(); i++) {
			if (i != 0) {
				sql.append(',');
			}
			sql.append('?');
		}
		sql.append(",NOW())");
		return sql.toString();
	}

	public List<String> getInsertFields() {
		return insertFields;
	}

	public List<String> getInsertCols() {
		return insertCols;
	}

	/**
	 * Builds two parallel lists in which index i of insertCols names the value for field i of
	 * insertFields. Quantity and cover columns are added in the same loop iteration on both lists,
	 * so they stay aligned whatever order the sets give.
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
		cols.add("readtype");
		cols.add("movetype");
		cols.add("coverflag");
		cols.add("sync");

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
		fields.add("freadtype");
		fields.add("fmovetype");
		fields.add("fcoverflag");
		fields.add("fsync");

		Map<String, String> colFieldMap = getColFieldMap();
		Set<String> qtyCols = getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
		for (String qtyCol : qtyCols) {
			cols.add(qtyCol);
			// Quantity values go into the snapshot-named field, for example "fq" becomes "fq_sp";
			// cover values use the plain field name.
			fields.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)));
		}
		for (String cover : getCoverCols()) {
			cols.add(cover);
			fields.add(colFieldMap.get(cover));
		}
		if (this.isPerBal) {
			cols.add(this.periodCol);
			fields.add(colFieldMap.get(this.periodCol));
		}
		this.insertCols = Collections.unmodifiableList(cols);
		this.insertFields = Collections.unmodifiableList(fields);
	}

	/**
	 * Filled by initOccTb with app+type strings from bal_occurred_dbs; callers receive the live
	 * map.
	 */
	private final ConcurrentHashMap<String, String> occAppCache = new ConcurrentHashMap<>(4);

	private List<String> colList4RecordSplit;

	public ConcurrentHashMap<String, String> getOccAppCache() {
		return this.occAppCache;
	}

	public List<String> getColList4RecordSplit() {
		// Only realtime tables get this list; period tables always get null. It is sorted and
		// leaves out "keycol". Concurrent first calls may each build it, with the same result.
		if (colList4RecordSplit == null && isRealBal()) {
			synchronized (this) {
				Set<String> selectCols = getColsByDataType(BizDataType.MAIN, BizDataType.DIM, BizDataType.COVER,
						BizDataType.RDD, BizDataType.AUX);
				selectCols.remove("keycol");
				List<String> sortCols = new ArrayList<>(selectCols);
				Collections.sort(sortCols);
				colList4RecordSplit = Collections.unmodifiableList(sortCols);
			}
			return colList4RecordSplit;
		} else {
			return colList4RecordSplit;
		}
	}

}
