/*
 * Shared constants for balance tables. F_ names are entity field names and TF_ names are the
 * matching table columns. The rest cover balance types, column suffixes, period-merge fields,
 * option keys, operation flags, the configuration database route, occurrence-database modes and
 * message codes. ISnapshot extends this interface to add its snapshot columns.
 */
package kd.bos.biz.balance.model;

import kd.bos.db.DBRoute;

/**
 * 库存账务查询更新类的接口
 */
public interface IBalance {
	
	/**
	 * Pairs such as F_ID and TF_ID name the same value as an entity field and as a table column.
	 */
	public static final String F_ID = "id";
	public static final String TF_ID = "fid";
	/**
	 * BalanceUpdateArgs uses this as the key column in every snapshot and balance SQL query.
	 */
	public static final String TF_KEY = "fkeycol"; //分库后主键
	public static final String F_KEY = "keycol";
	
	/**
	 * These are the two balance type values, real-time and period.
	 */
	public static final String TYPE_REAL = "realtime";
	public static final String TYPE_PERIOD = "period";
	
	/**
	 * Suffixes appended to a base column name for inflow, outflow, balance and year-to-date
	 * outflow and inflow.
	 */
	public static final String SUFFIX_IN = "_in";
	public static final String SUFFIX_OUT = "_out";
	public static final String SUFFIX_BAL = "_bal";
	public static final String SUFFIX_YEAR_OUT = "_yearout";
	public static final String SUFFIX_YEAR_IN = "_yearin";
	
	/**
	 * 期间融合按年时，起始期
	 */
	public static final String PERIOD_YEAR_START = "per_year_start";
	/**
	 * 期间融合按年时，结束期
	 */
	public static final String PERIOD_YEAR_END = "per_year_end";
	/**
	 * 期间融合时，年
	 */
	public static final String PER_YEAR = "per_year";
	/**
	 * 期间融合时，月
	 */
	public static final String PER_MONTH = "per_month";
	/**
	 * 期间融合时，日
	 */
	public static final String PER_DATE = "per_date";
	/**
	 * 期间融合时，期
	 */
	public static final String PER_PERIOD = "per_period";

	/**
	 * 获取更新的唯一性
	 */
	public static final String IS_UNIQUE_ERROR = "isUniqueError";
	
	/**
	 * balance_update操作别名
	 */
	public static final String OP_ALIAS = "balance_update_op_alias";
	
	/**
	 * 等待超时
	 */
	public static final String WAIT_TYPE_TIMEOUT = "bal_waittype_timeout";
	/**
	 * 等待间隔
	 */
	public static final String WAIT_TYPE_INTERVAL = "bal_waittype_interval";
	
	/**
	 * 标记op标记，如重算
	 */
	public static final String OP_FLAG = "bal_op_flag";
	/**
	 * 重算
	 */
	public static final String OP_RE_CAL = "#re_cal#";
	/**
	 *回滚
	 */
	public static final String OP_RE_ROLLBACK = "#re_rollback#";

	/**
	 * 配置、计数表所在的库
	 */
	public static final DBRoute BAL_DB = DBRoute.of("sys.meta");

	/**
	 * 提交到定时器
	 */
	public static final String OCCDB_TYPE_ALL_ASYNC = "1";

	/**
	 * 分库
	 */
	public static final String OCCDB_TYPE_PART_ASYNC = "2";

	/**
	 * 发生库表
	 */
	public static final String FORM_BAL_OCCURRED_DBS = "bal_occurred_dbs";

	/**
	 * 超出分库的流水总长度
	 */
	public static final String MSG_OVER_LIMIT = "2";

	/**
	 * 已完成提交
	 */
	public static final String MSG_SUBMITED = "1";

	/**
	 * 出错
	 */
	public static final String MSG_ERROR = "3";

}
