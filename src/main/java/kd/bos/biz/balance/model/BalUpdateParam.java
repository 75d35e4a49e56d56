/*
 * Mutable, serializable carrier for a stock update request. The caller sets the business op, the
 * op alias, the entity number and the bill ids, and adds entry ids when needed. The op flag and
 * wait type travel with the request. Fields not set stay at their defaults: null for objects and 0
 * for opFlag.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.bal.business.core.WaitType;
import kd.sdk.annotation.SdkPublic;

/**
 * 库存更新参数对象. <br>
 * 创建对象后，外部设置业务单据操作, opAlias, 实体标识, bill id集，按需设置分录ID集。 <br>
 */
@SdkPublic
public class BalUpdateParam implements Serializable {
	
	/**
	 * The fixed id keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -8571681942361216543L;
    /**
     * 业务单据操作.
     */
    private String op;
    /**
     * 操作别名.
     */
    private String opAlias;
    /**
     * 业务单据标识.
     */
    private String entityNumber;
    /**
     * 更新业务单据ID.
     */
    private Set<Object> billIds;
    /**
     * 业务单据分录ID.
     */
    private Set<Object> entryIds;
    /**
     * 业务单据操作标记.
     */
    private int opFlag;
	/**
	 * 更新等待器类型.
	 * @see WaitType
	 */
	private WaitType waitType;

	/**
	 * 设置等待类型.
	 * @param waitType 等待类型
	 */
	public void setWaitType(WaitType waitType) {
		// waitType is null until this is called; no default WaitType is chosen here.
		this.waitType = waitType;
	}

	/**
	 * 获取等待类型.
	 * @return 等待类型
	 */
	public WaitType getWaitType() {
		return waitType;
	}

	public BalUpdateParam() {
    	
    }
    
    /**
     * The bill id set is stored by reference, not copied. opAlias, entryIds and waitType stay
     * null, and opFlag stays 0, until their setters are called.
     */
    public BalUpdateParam(String op, String entityNumber, Set<Object> billIds) {
        this.op = op;
        this.entityNumber = entityNumber;
        this.billIds = billIds;
    }
    
    /**
     * 业务操作op.
     * @return 返回操作类型
     */
    public String getOp() {
        return op;
    }
    
    public void setOp(String op) {
        this.op = op;
    }

    /**
     * 操作别名.
     * @return 返回操作别名
     */
    public String getOpAlias() {
        return opAlias;
    }
    
    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    /**
     * 返回实体标识.
     * @return 实体标识
     */
    public String getEntityNumber() {
        return entityNumber;
    }
    
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 单据id.
     * @return 单据id set
     */
    public Set<Object> getBillIds() {
        return billIds;
    }
    
    public void setBillIds(Set<Object> billIds) {
        // The same reference is returned by getBillIds, so changes to the caller's set are visible
        // through this object.
        this.billIds = billIds;
    }

    /**
     * 单据分录id.
     * @return 单据分录id set
     */
    public Set<Object> getEntryIds() {
        return entryIds;
    }
    
    public void setEntryIds(Set<Object> entryIds) {
        this.entryIds = entryIds;
    }

    /**
     * 单据操作标志.
     * @return 单据操作标志
     */
	public int getOpFlag() {
		return opFlag;
	}

	public void setOpFlag(int opFlag) {
		this.opFlag = opFlag;
	}
    
}
