/*
 * Compares each bill's stored sparse data under one enabled update rule with the data the rule
 * would derive now, and rebuilds the stored data of bills that differ. The constructor resolves
 * the rule from the cache and fails at once if it is absent. handleFs then narrows the bill id
 * range and filters. checkData registers each batch in T_BAL_UPDATING inside a transaction that is
 * always rolled back, reads rows that pair current values with old stored columns, and adds
 * mismatching bill ids to the shared resultId set. repairData and repair4Check both hand bills to
 * RepairTaskUtil.repairBillCreateSpData.
 */
package kd.bos.bal.business.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 校验单据与存储数据是否一致，并按规则重建不一致单据的存储数据
 */
class RepairBillSpData extends RepairBase {
    /**
     * Quantity columns of the balance table, filled on first use by getBalQtyCols and reused for
     * every row after that.
     */
    private Set<String> balQtyCol;
    private final BalanceTB balanceTB;
    private final UpdateRule rule;
    private final String appId;
    private final String occDb;
    /**
     * Lowest bill id this rule may be checked from, taken from BalInnerUtil for the rule's balance
     * and bill entity; handleFs raises fromId to it.
     */
    private final long minLimitBillId;

    public RepairBillSpData(DynamicObject taskInfo) {
        super(taskInfo);
        String ruleId = taskInfo.getString("rule.id");
        rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
        if (rule == null) {
            String msgKeyByCode = "RepairBillSpData_1";
            String msgAlias = ResManager.loadKDString("规则解析失败：rule is null。", msgKeyByCode, "bos-biz-balance");
            throw new KDBizException(msgAlias);
        }
        balanceTB = rule.getBalanceTB();
        // Sized from the batch size; ids stay here across checkData calls, so a bill already
        // flagged is not examined again.
        resultId = new HashSet<>(this.batch);
        MainEntityType metadataType = MetadataServiceHelper.getDataEntityType(this.seqEntityName);
        appId = metadataType.getAppId();
        // Database route key of the sequence entity, written into FDB of each updating row.
        occDb = metadataType.getDBRouteKey();
        minLimitBillId = BalInnerUtil.getSpDataLimitId4Check(rule.getBalanceNo(), rule.getEntityNumber());
    }

    @Override
    protected String buildParamMsg() {
        String msg = super.buildParamMsg();
        msg += String.format(", ruleFs = [%s], updatedFs = [%s]", rule.getFilter(), BalInnerUtil.getRuleUpdatedFs(rule));
        msg += ", minLimitBillId = " + minLimitBillId;
        return msg;
    }

    @Override
    protected void checkUpdateRule() {
        if (!rule.isEnable()) {
            String msgKeyByCode = "RepairBillSpData_0";
            String msgAlias = ResManager.loadKDString("规则不能是禁用的。", msgKeyByCode, "bos-biz-balance");
            throw new KDBizException(msgAlias);
        }
    }

    @Override
    protected void checkData(TreeSet<Object> billIds) {
        // The inserted updating rows exist only while this check runs, because the new transaction
        // is marked for rollback, and the data query runs while they exist.
        try (TXHandle ignored = TX.requiresNew("applyCheck").setRollback(true)) {
            applyCheck(billIds);
            try (DataSet data = BalInnerUtil.getData4Check(rule, billIds, cfg.isEngineDistinctEntryId())) {
                for (Row row : data) {
                    Long billId = getBillId(row);
                    // Rows for a bill already in resultId are skipped, since one mismatch is
                    // enough to repair the whole bill.
                    if (resultId.contains(billId)) {
                        continue;
                    }
                    collectBillId(row, billId);
                }
            }
        }
    }

    private void applyCheck(TreeSet<Object> billIds) {
        List<Object[]> billParams = new ArrayList<>(billIds.size());
        String ruleId = rule.getId();
        String billName = rule.getEntityNumber();
        // One global id per bill is generated in a single call; i walks these ids in the TreeSet's
        // sorted order.
        long[] ids = DB.genGlobalLongIds(billIds.size());
        int i = 0;
        String instanceId = Instance.getInstanceId();
        for (Object billId : billIds) {
            // Values follow the column list: FCREATETIME is null and FTXID, FCREATERID and FOPFLAG
            // are 0.
            billParams.add(new Object[]{ids[i++], billId, occDb, appId, rule.getBalanceNo(), ruleId, billName, null,
                    0, 0, instanceId, 0});
        }
        try {
            DB.executeBatch(IBalance.BAL_DB,
                    "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ",
                    billParams);
        } catch (Throwable e) {
            // A unique-key violation means some of these bills are already listed in the updating
            // table, so the check stops with a message about balance updates still awaiting
            // asynchronous processing; any other failure is rethrown unchanged.
            if (BalLogUtil.isUniqueError(e)) {
                String msgKeyByCode = "RepairBillSpData_2";
                String msgAlias = ResManager.loadKDString(
                        "操作数据中还有余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看更新中单据列表。", msgKeyByCode,
                        "bos-biz-balance");
                throw new KDBizException(msgAlias);
            }
            throw e;
        }
    }

    private Long getBillId(Row row) {
        // A row with only old stored data has no current billid, so the id is read from the old
        // sparse column instead.
        Long billId = row.getLong("billid");
        return billId == null ? row.getLong(balanceTB.toOldSpCol("billid")) : billId;
    }

    private void collectBillId(Row row, Long billId) {
        boolean hasNewData = row.getLong("entryid") != null;
        boolean hasOldData = row.getLong(balanceTB.toOldSpCol("entryid")) != null;
        // The bill is flagged when an entry exists on only one side, when the key differs, or when
        // quantities don't cancel; because || short-circuits, the key and quantity checks run only
        // when both sides or neither side exist.
        if ((hasNewData && !hasOldData) || (!hasNewData && hasOldData) || isKeyColChanged(row) || isQtyChanged(row)) {
            resultId.add(billId);
        }
    }

    private boolean isQtyChanged(Row row) {
        for (String qtyCol : getBalQtyCols()) {
            // Current and old quantities must sum to zero: 5 and -5 match, while 5 and -4 give 1
            // and flag the bill; the first differing column returns true.
            if (row.getBigDecimal(qtyCol).add(row.getBigDecimal(balanceTB.toOldSpCol(qtyCol)))
                    .compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    private Set<String> getBalQtyCols() {
        return balQtyCol == null ? (balQtyCol = balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.IN,
                BizDataType.INIT, BizDataType.OUT)) : balQtyCol;
    }

    private boolean isKeyColChanged(Row row) {
        // The current key is computed from the rule's update key columns and compared with the
        // stored old key by BalInnerUtil.isTheSameKey, which also receives the row.
        String key = BalInnerUtil.calKeyStr(row, rule.getUpdateKeyCol());
        String oldKey = row.getString(balanceTB.toOldSpCol("keycol"));
        return !BalInnerUtil.isTheSameKey(balanceTB, key, oldKey, row);
    }

    @Override
    public void repairData(TreeSet<Object> billIds) {
        RepairTaskUtil.repairBillCreateSpData(rule, billIds);
    }

    @Override
    protected void handleFs() {
        // Example: fromId 100 with minLimitBillId 500 starts the scan at 500.
        if (minLimitBillId > fromId) {
            fromId = minLimitBillId;
        }
        // Range C uses the filter parsed from the bill settings. Otherwise a saved point restricts
        // by modify time when the entity has that property, or else raises fromId to the point's
        // id.
        if ("C".equals(opRange)) {
            appendFs(parseBillFs());
        } else if (point != null) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(this.seqEntityName);
            IModifyTimeProperty pro = type.getModifyTimeProperty();
            if (pro != null) {
                appendFs(new QFilter(pro.getName(), ">=", new Date(point.getTimePoint())));
            } else {
                this.fromId = Math.max(this.point.getIdPoint(), fromId);
            }
        }
        // In mode B a resumed task starts at lastSuccessId when it is higher, e.g. fromId 500 and
        // lastSuccessId 800 give 800; running last, it only ever moves the start upward.
        if ("B".equals(taskMode)) {
            fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }
    }

    @Override
    protected void repair4Check(List<?> dataIds) {
        // The id list is copied into a set for the same helper that repairData uses.
        RepairTaskUtil.repairBillCreateSpData(this.rule, new HashSet<>(dataIds));
    }

    @Override
    protected String getTaskType4Point() {
        return "B";
    }
}
