/*
 * Carries the input and run state of one balance update: an operation code, an entity number and a
 * read-only set of bill ids, all checked in the constructor. Optional entry ids, flags and mode
 * values are set afterwards through setters. The transaction-info map and the two async
 * service-name sets are handed out live, so callers fill and read the same objects that this
 * context holds.
 */
package kd.bos.biz.balance.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class UpdateCtx {
    private boolean overAndSuccess;
    /**
     * Both the constructor and setEntryIds check against this size: 10000 ids pass, 10001 throw
     * KDBizException.
     */
    private final static int MAX_BILL_SIZE = 10000;
    private int forceType;
    private boolean reCalMode;
    private boolean enableUpdatedFs;
    private int xdbFlag;
    //服务名称-all
    Set<String> allAsyncBals = new TreeSet<>();
    //服务名称-part
    Set<String> partAsyncBals = new TreeSet<>();

    public static final String PARAM_IDS = "ids";
    public static final String PARAM_RULE = "ruleId";
    public static final String PARAM_BAL = "bal";
    public static final String PARAM_APPID = "appid";
    public static final String PARAM_OP = "op";
    public static final String PARAM_DB = "db";
    public static final String PARAM_TXS = "txs";
    public static final String PARAM_VALID = "valid";

    private final String op;
    private final String entityNumber;
    private final Set<Object> billIds;
    private boolean bizRollback;
    //事务回滚时，保存状态，防止重复回滚
    private boolean rollBackOver;
    private MainEntityType billType;
    private WaitType waitType;
    private String opAlias;

    /**
     * Loads the entity type on the first call and keeps it in billType, so later calls reuse it.
     * If the lookup returns null, the next call looks it up again.
     */
    public MainEntityType getBillType() {
        if (billType == null) {
            return this.billType = MetadataServiceHelper
                    .getDataEntityType(this.entityNumber);
        }
        return billType;
    }

    public boolean isRollBackOver() {
        return rollBackOver;
    }

    public void setRollBackOver(boolean rollBackOver) {
        this.rollBackOver = rollBackOver;
    }

    public boolean isEnableUpdatedFs() {
        return enableUpdatedFs;
    }

    public void setEnableUpdatedFs(boolean enableUpdatedFs) {
        this.enableUpdatedFs = enableUpdatedFs;
    }

    /**
     * Returns the held TreeSet itself, not a copy. Names that callers add stay sorted and unique
     * and are visible to every other holder of this context.
     */
    public Set<String> getAllAsyncBals() {
        return allAsyncBals;
    }

    public Set<String> getPartAsyncBals() {
        return partAsyncBals;
    }

    public WaitType getWaitType() {
        return waitType;
    }

    public void setWaitType(WaitType waitType) {
        this.waitType = waitType;
    }

    /**
     * A ConcurrentHashMap so that several threads can record transaction info at once. Like any
     * ConcurrentHashMap it rejects null keys and null values. getTxInfo returns this map directly.
     */
    private Map<Long, TxInfo> txInfos = new ConcurrentHashMap<>(8);

    private Set<Object> entryIds;

    public Map<Long, TxInfo> getTxInfo() {
        return txInfos;
    }

    public int getXdbFlag() {
		return xdbFlag;
	}

	public void setXdbFlag(int xdbFlag) {
		this.xdbFlag = xdbFlag;
	}

    public boolean isBizRollback() {
        return bizRollback;
    }

    public void setBizRollback(boolean bizRollback) {
        this.bizRollback = bizRollback;
    }

    /**
     * Checks run in this order: entity number, then op, then bill ids present, then bill id count.
     * The first failure throws, and no field is set.
     */
    public UpdateCtx(String op, String entityNumber, Set<Object> billIds) {
        BalLogUtil.info("UpdateCtx.init: " + op + ", " + entityNumber);

        if (StringUtils.isBlank(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("余额更新失败：UpdateCtx中实体类型不能为空。", "UpdateCtx_1", "bos-biz-balance"));
        }
        if (StringUtils.isBlank(op)) {
            throw new KDBizException(ResManager.loadKDString("余额更新失败：UpdateCtx中操作编码不能为空。", "UpdateCtx_2", "bos-biz-balance"));
        }
        if (billIds == null || billIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("余额更新失败：UpdateCtx中单据不能为空。", "UpdateCtx_3", "bos-biz-balance"));
        }
        if (billIds.size() > MAX_BILL_SIZE) {
            throw new KDBizException(ResManager.loadKDString("余额更新失败：批量更新数不能大于{0}。", "UpdateCtx_0", "bos-biz-balance",
                    MAX_BILL_SIZE));
        }
        this.op = op;
        this.entityNumber = entityNumber;
        // Only a read-only view: callers cannot change the set through this context, but later
        // changes to the passed set still show through.
        this.billIds = Collections.unmodifiableSet(billIds);
    }

    /**
     * A null or empty argument leaves entryIds as it was (null if never set). Both that case and
     * success return this, so calls can be chained after the constructor.
     */
    public UpdateCtx setEntryIds(Set<?> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return this;
        }
        if (entryIds.size() > MAX_BILL_SIZE) {
            throw new KDBizException(ResManager.loadKDString("余额更新失败：分录条件数不能大于{0}。", "UpdateCtx_4", "bos-biz-balance",
                    MAX_BILL_SIZE));
        }
        this.entryIds = Collections.unmodifiableSet(entryIds);
        return this;
    }

    public Set<Object> getEntryIds() {
        return entryIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public String getOp() {
        return op;
    }

    /**
     * With no alias, returns the op alone. Otherwise joins the alias and op with an underscore;
     * for example, alias "x" and op "save" give "x_save".
     */
    public String getOpAlias() {
        return opAlias == null ? op : opAlias + "_" + op;
    }

    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    public boolean isReCalMode() {
        return reCalMode;
    }

    public void setReCalMode(boolean reCalMode) {
        this.reCalMode = reCalMode;
    }

    public int getForceType() {
        return forceType;
    }

    public void setForceType(int forceType) {
        this.forceType = forceType;
    }

    public void setOverAndSuccess(boolean overAndSuccess) {
        this.overAndSuccess = overAndSuccess;
    }

    public boolean isOverAndSuccess() {
        return overAndSuccess;
    }
}
