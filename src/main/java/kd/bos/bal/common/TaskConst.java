package kd.bos.bal.common;

/**
 * 常量定义
 *
 */
public interface TaskConst {


    /**
     * 检查并修复余额表主键字段
     */
    public static final String TYPE_CHECK_BAL_KEYCOL = "A";

    /**
     * 生成单据流水信息
     */
    public static final String TYPE_CHECK_BILL_SPDATA = "B";

    /**
     * 校验并修复流水汇总
     */
    public static final String TYPE_CHECK_SPDATA_SUM_BAL = "C";

    /**
     * 修复漏推删除流水
     */
    public static final String TYPE_CHECK_BILL_DEL = "D";

    /**
     * 停用规则时检查
     */
    public static final String TYPE_CHECK_RULE_DISABLE = "J";

    /**
     * 已过期流水归档
     */
    public static final String TYPE_CLEAR_SPDATA = "E";
    /**
     * 检查并修复余额表主键字段
     */
    public static final String TYPE_REPAIR_BAL_KEYCOL = "F";

    /**
     * 生成单据流水信息
     */
    public static final String TYPE_REPAIR_BILL_SPDATA = "G";

    /**
     * 校验并修复流水汇总
     */
    public static final String TYPE_REPAIR_SPDATA_SUM_BAL = "H";

    /**
     * 修复漏推删除流水
     */
    public static final String TYPE_REPAIR_BILL_DEL = "I";



    /**
     * 余额表主键字段并修复
     */
    public static final String GROUP_KEYCOL = "A";

    /**
     * 生成单据流水信息
     */
    public static final String GROUP_CREATE_SP = "B";

    /**
     * 校验汇总表
     */
    public static final String GROUP_SP_SUM = "C";

    /**
     * 删除单据流水
     */
    public static final String GROUP_BILL_DEL = "D";

    /**
     * 停用规则检查
     */
    public static final String GROUP_RULE_DISABLE = "E";
    /**
     * 已过期流水归档
     */
    public static final String GROUP_CLEAR_SP = "F";


}
