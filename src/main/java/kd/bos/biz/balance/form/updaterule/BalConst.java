/*
 * Holds the string keys and coded option values used by the stock update-rule configuration form:
 * field, entry, panel, toolbar and button keys, cache and page keys, and the codes stored in
 * option fields such as dev type, status, period policy and match logic. Every member is an
 * interface constant, so it is implicitly public, static and final. Option codes are strings, so
 * code must compare them with equals rather than parse them as numbers.
 */
package kd.bos.biz.balance.form.updaterule;

/**
 * 库存更新规则配置表单常量.
 */
public interface BalConst {

	/**
	 * CACHE_RULE ("update_rule_cache") and CacheKey_Rule ("rule") are different strings, so a
	 * value stored under one key is not found under the other.
	 */
	String CACHE_RULE = "update_rule_cache";
	String PARAM_RULE_ID = "ruleid";
	/**
	 * 开发类型: 0=原始, 1=继承, 2=扩展.
	 */
	String DEVTYPE_ORIGINAL = "0";
	/**
	 * The dev type codes run "0" to "2" and are read and written through the F_DEVTYPE field.
	 */
	String DEVTYPE_INHERIT = "1";
	String DEVTYPE_EXT = "2";
	/**
	 * 客户配置状态: 1=启用, 2=停用.
	 */
	String CUST_STATUS_ENABLE = "1";
	/**
	 * Status codes start at "1"; no constant here defines a code "0".
	 */
	String CUST_STATUS_DISABLE = "2";
	/**
	 * 页面标识-编辑.
	 */
	String RULE_EDIT_FROM = "bal_balanceupdateruleedit";
	/**
	 * 库存更新规则-基本属性-字段.
	 */
	String F_ID = "id";
	String F_NUMBER = "number";
	String F_NAME = "name";
	String F_BAL = "bal";
	String F_BILL = "bill";
	String F_UpdatePolicy = "updatepolicy"; //基于库存表的更新策略
	String EF_MatchType = "matchtype";
	String EF_SortIndex = "sortindex";
	String F_SysStatus = "sysstatus"; //系统状态
	String F_CustStatus = "custstatus"; //客户配置状态
	/**
	 * 基于库存表的更新策略-分区策略.
	 */
	String F_PERIOD_POLICY = "periodpolicy";
	/**
	 * The code values do not follow the order of declaration: year/month columns is "0", date is
	 * "1", period column is "2" and no partition is "3".
	 */
	String VAL_PERIOD_BY_DATE = "1"; //按日期分区
	String VAL_PERIOD_BY_COL = "2"; //按期间列分区
	String VAL_PERIOD_BY_YEAR_MONTH = "0"; //按年月列分区
	String VAL_PERIOD_SET_ZERO = "3"; //不分区
	/**
	 * 基于库存表的更新策略-库存结存数量类型
	 */
	String F_PERIOD_QTY_TYPE = "periodqtytype";
	/**
	 * 基于库存表的更新策略-补录结存数量类型
	 */
	String F_READABLE_TYPE = "readabletype";
	/**
	 * Readable type has only two codes, "1" and "2"; neither group defines a code "0".
	 */
	String READABLE_TYPE_THREAD = "1"; //当前线程
	String READABLE_TYPE_DB = "2"; // 数据库
	/**
	 * 基于库存表的更新策略-库存结存初期数量：初始数量、入库、出库.
	 */
	String VAL_INIT_QTY = "1";
	String VAL_IN_QTY = "2";
	String VAL_OUT_QTY = "3";
	/**
	 * 基于库存表的更新策略-库存结存绑定单据主表字段.
	 */
	String F_BILL_MAIN_COL = "billmaincol";
	String F_YEAR_FIELD = "yearfield";
	String F_MONTH_FIELD = "monthfield";
	String F_BIZDATE_FIELD = "bizdatefield";
	String F_PERIOD_FIELD = "periodfield";
	/**
	 * 基于业务方法的更新策略-字段标识.
	 */
	String F_ENABLE = "enable";
	String F_UPDATE = "update";
	String F_UPDATE_TYPE = "updatetype";
	String F_ROLLBACK = "rollback";
	
	/**
	 * 业务方法-更新基于分录.
	 */
	String Panel_Update = "updateaction";
	String E_DIM_ENTRY = "dimentry";
	String E_OCC_ENTRY = "occentry";
	
	/**
	 * 业务方法-插件.
	 */
	String Plugin_Entry = "pluginentry";
	String Plugin_Enabled = "plugin_enabled";
	String Plugin_Type = "plugin_type";
	String Plugin_ClassName = "plugin_classname";
	String Plugin_PluginDesc = "plugin_desc";
	/**
	 * 业务方法-业务规则.
	 */
	String BR_Entry = "bizruleentry";
	String BR_Enabled = "br_enabled";
	String BR_Id = "br_id";
	String BR_Item = "br_bizruleitem";
	String BR_PreCondition = "br_precondition";
	String BR_PreConditionDesc = "br_preconditiondesc";
	String BR_TrueItem = "br_bizruletrueitem";
	String BR_TrueDesc = "br_bizruletruedesc";
	String BR_FalseItem = "br_bizrulefalseitem";
	String BR_FalseDesc = "br_bizrulefalsedesc";
	/**
	 * 按钮.
	 */
	String BTN_AddPlugin = "addplugin";
	String BTN_AddJSPlugin = "addjsplugin";
	String BTN_ModifyPlugin = "modifyplugin";

	String BALANCE_TYPE = "balancetype";
	/**
	 * 缓存Key.
	 */
	String CacheKey_Rule = "rule";
	
	/**
	 * Bar.
	 */
	String Bar_Main = "bar_main";
	String Bar_Plugin = "bar_plugin";
	String Bar_FM = "bar_fm";
	
	/**
	 * 按钮.
	 */
	String BTN_Save = "btnsave";
	
	/**
	 * 开发类型.
	 */
	String F_DEVTYPE = "devtype";
	/**
	 * 继承母表ID.
	 */
	String F_MASTERID = "masterid";
	String F_ISV = "isv";
	/**
	 * 开发商标签.
	 */
	String LB_ISV = "lbisv";
	
	/**
	 * 过滤条件.
	 */
	String F_DATA = "datafilter";
	
	/**
	 * 按钮-字段自动匹配.
	 */
	String FM_BTN_AutoMatchField = "btnautomatchfield";
	
	/**
	 * 排序_基础属性.
	 */
	String AP_SORT_ENTRY = "sortentryap";
	/**
	 * 排序.
	 */
	String E_SORT_ENTRY = "sortentry";
	String EF_SORT_TYPE = "sorttype";
	String EF_SORT_COL = "sortcol";
	/**
	 * 匹配逻辑.
	 */
	String E_LOGIC_ENTRY = "logicentry";
	String EF_LOGIC_SRC = "logicsrc";
	String EF_LOGIC_COL = "logiccol";
	/**
	 * 匹配逻辑-字段取值类型：0=字段值，4=系统提供值.
	 */
	String VAL_TYPE_SRC_COL = "0";
	/**
	 * Value type codes here are "0", "4", "5" and "6", declared out of numeric order; the dim and
	 * occ entries carry a value type through EF_DIM_VAL_TYPE and EF_OCC_VAL_TYPE.
	 */
	String VAL_TYPE_SYS_DEF = "4";
	/**
	 * 匹配逻辑-公式 6.
	 */
	String VAL_TYPE_EXPR = "6";
	/**
	 * 匹配逻辑-不匹配，5。
	 */
	String VAL_TYPE_NOT_MATCH = "5";
	/**
	 * 匹配逻辑-匹配类型：0=全部匹配 1=部分匹配
	 */
	String MATCH_ALL = "0";
	String MATCH_PART = "1";
	/**
	 * 指定占用维度.
	 */
	String EF_DIM_BAL_COL = "dimbalcol";
	String EF_DIM_COL_TYPE = "dimcoltype";
	String EF_DIM_VAL_TYPE = "dimvaltype";
	String EF_DIM_BILL_COL = "dimbillcol";
	/**
	 * The value is EF_DIM_EXPR + SUFFIX_FORMULA + SUFFIX_TAG, that is "dimexpr" + "formula" +
	 * "_tag" = "dimexprformula_tag"; renaming any of the three pieces breaks that match.
	 */
	String EF_DIM_EXPR_FORMULA = "dimexprformula_tag";
	String EF_DIM_EXPR = "dimexpr";
	/**
	 * 指定属性.
	 */
	String EF_OCC_BAL_COL = "occbalcol";
	String EF_OCC_COL_TYPE = "occcoltype";
	String EF_OCC_VAL_TYPE = "occvaltype";
	String EF_OCC_BILL_COL = "occbillcol";
	String EF_OCC_AVB_QTY = "occavbqty";
	

	/**
	 * SUFFIX_NAME has the same value as F_NAME, "name", so the two cannot be told apart by value.
	 */
	String SUFFIX_NAME = "name"; //表的扩展字段名称
	String SUFFIX_FORMULA = "formula"; //表的扩展字段公式
	/**
	 * Appending the suffix to a key gives the key of the field that holds its name or expression
	 * as a reference, e.g. "dimexprformula" becomes "dimexprformula_tag".
	 */
	String SUFFIX_TAG = "_tag"; //字段名称或表达式作为参照时的字段名

	String LOGIC_NO_UPDATE_INV_FIELDS = "noupdateinvfields";
}
