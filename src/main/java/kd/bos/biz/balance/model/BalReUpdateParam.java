/*
 * Mutable, serializable carrier for a stock re-update request. The caller sets the op or the
 * rollBack flag, the bill ids, the optional entry ids and the rules to recompute, then passes the
 * object on. reUpdateRules starts as an empty HashSet, so rules can be added right away. billIds
 * and entryIds stay null until they are set. The saveLog and enableUpdatedFs flags default to
 * false.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 重算库存更改对象参数. <br>
 *     创建对象后，外部设置操作op或rollBack + 业务单据bill id集 + 待更新的UpdatedRules
 */
@SdkPublic
public class BalReUpdateParam implements Serializable {

	/**
	 * The fixed id keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 6117485173943294296L;
	/**
	 * 是否回滚.
	 */
	private boolean rollBack;
	/**
	 * 单据操作op.
	 */
	private String op;
	/**
	 * 表单（或应用/业务对象number）.
	 */
	private String entityNumber;
	/**
	 * 业务单据ID.
	 */
	private Set<Object> billIds;
	/**
	 * 业务单据分录ID集.
	 */
	private Set<Object> entryIds;
	/**
	 * 待重算的更改规则.
	 */
	private Set<UpdateRule> reUpdateRules = new HashSet<>(8);
	/**
	 * 是否保存更新日志.
	 */
	private boolean saveLog;
	/**
	 * 是否发布已更新的对象事件.
	 */
	private boolean enableUpdatedFs;

	/**
	 * 重算更改参数对象.
	 */
	public BalReUpdateParam() {

	}

	/**
	 * 重算更改参数对象.
	 * @param billIds 业务单据ID
	 * @param reUpdateRules 待更改规则
	 * @param rollBack 是否回滚
	 */
	public BalReUpdateParam(Set<Object> billIds, Collection<UpdateRule> reUpdateRules, boolean rollBack) {
		// this() runs the empty constructor, and the field initializer has already created the
		// empty rules set, so the addAll below has a target.
		this();
		// The set is stored by reference, not copied, so later addBillId calls write into the
		// caller's set.
		this.billIds = billIds;
		// When the rules are null the set stays empty, whereas the rules collection itself is
		// copied into this object's own set.
		if (reUpdateRules != null)
			this.reUpdateRules.addAll(reUpdateRules);
		this.rollBack = rollBack;
	}

	/**
	 * 是否回滚.
	 * @return 回滚返回true, 否则false
	 */
	public boolean isRollBack() {
		return rollBack;
	}

	public void setRollBack(boolean rollBack) {
		this.rollBack = rollBack;
	}

	/**
	 * 操作Op.
	 * @return 返回操作Op
	 */
	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * 实体number.
	 * @return 返回实体number
	 */
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * 业务单据PK集.
	 * @return 返回业务单据PK集
	 */
	public Set<Object> getBillIds() {
		return billIds;
	}

	public void setBillIds(Set<Object> billIds) {
		this.billIds = billIds;
	}

	/**
	 * 业务单据分录ID.
	 * @return 返回业务单据分录ID
	 */
	public Set<Object> getEntryIds() {
		return entryIds;
	}

	public void setEntryIds(Set<Object> entryIds) {
		this.entryIds = entryIds;
	}

	/**
	 * 重算更改规则集.
	 * @return 返回重算更改规则集
	 */
	public Set<UpdateRule> getReUpdateRules() {
		// The live set is returned, so callers who change it change this parameter object.
		return reUpdateRules;
	}

	public void addReUpdateRules(UpdateRule reUpdateRule) {
		if (reUpdateRules != null)
			reUpdateRules.add(reUpdateRule);
	}

	public void addReUpdateRules(Collection<UpdateRule> reUpdateRules) {
		if (reUpdateRules != null)
			this.reUpdateRules.addAll(reUpdateRules);
	}

	/**
	 * 是否发布已更新事件.
	 * @return 默认false
	 */
	public boolean isEnableUpdatedFs() {
		return enableUpdatedFs;
	}

	public void setEnableUpdatedFs(boolean enableUpdatedFs) {
		this.enableUpdatedFs = enableUpdatedFs;
	}

	public void addBillId(Object billId) {
		// billIds is created on first use, so this method works after the no-argument constructor
		// and adds into any set passed in earlier.
		if (billIds == null)
			billIds = new HashSet<>();
		billIds.add(billId);
	}

	/**
	 * 是否保存更新日志，默认false.
	 * @return 保存返回true, 否则false
	 */
	public boolean isSaveLog() {
		return saveLog;
	}

	public void setSaveLog(boolean saveLog) {
		this.saveLog = saveLog;
	}
}
