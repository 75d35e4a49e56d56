/*
 * Reads and writes the ID limit point kept per model and bill in bal_spdata_split_point. Lookups
 * treat a missing record as 0. addOrUpdateLimitId only ever raises the stored point and saves it
 * in its own transaction.
 */
package kd.bos.bal.business.archive;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SpDataSplitUtil {

    private static final String BAL_SPDATA_SPLIT_POINT = "bal_spdata_split_point";

    /**
     * 判断归档界限点是否与当前记录一致
     * @param balName 模型
     * @param billName 单据
     * @param idPoint 归档界限点ID
     * @return 是否一致
     */
    static boolean limitIdExists(String balName, String billName, long idPoint) {
        // Because a missing record reads as 0, an idPoint of 0 counts as a match when no record
        // exists.
        return getArchiveLimitId(balName, billName) == idPoint;
    }

    /**
     * 查询指定单据（余额表）当前的ID界限点
     * @param balName 模型
     * @param billName 单据
     * @return 返回ID界限点（不存在，返回0）
     */
    static long getArchiveLimitId(String balName, String billName) {
        QFilter fs = new QFilter("bal", "=", balName);
        fs.and("bill", "=", billName);
        // A read-only projection of idpoint is enough here; loadArchiveLimitInfo loads the full
        // object instead because that one must be saved.
        DynamicObject data = QueryServiceHelper.queryOne(BAL_SPDATA_SPLIT_POINT, "idpoint", fs.toArray());
        if (data != null) {
            return data.getLong("idpoint");
        }
        return 0L;
    }

    /**
     * 新增指定单据（余额表）的ID界限点，若已存在且小于本次界限点，则更新
     *
     * @param parentTask 父任务
     * @param billName 单据
     * @return 返回本次ID界限点
     */
    static long addOrUpdateLimitId(DynamicObject parentTask, String billName) {
        String balName = parentTask.getString("bal.id");
        Date timePoint = parentTask.getDate("timepoint");
        long idPoint =  parentTask.getLong("idpoint");
        DynamicObject info = loadArchiveLimitInfo(balName, billName);
        // Never lowers the point. Stored 500 with new 400 returns 400 and writes nothing; stored
        // 400 with new 500 overwrites it with 500 and the parent's timepoint. Equal values also
        // skip the save.
        if (info != null && info.getLong("idpoint") >= idPoint) {
            return idPoint;
        }
        // A new record gets its bal and bill keys only when created; an existing one keeps them.
        if (info == null) {
            info = BusinessDataServiceHelper.newDynamicObject(BAL_SPDATA_SPLIT_POINT);
            info.set("bal", balName);
            info.set("bill", billName);
        }
        info.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        info.set("idpoint", idPoint);
        info.set("timepoint", timePoint);

        // The new transaction commits the point regardless of whether the caller's transaction
        // later commits.
        try (TXHandle tx = TX.requiresNew("getOrCreateLimitId")) {
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
        // Returns the parent's point, not the stored one, even on the early return where a higher
        // stored value was kept.
        return idPoint;
    }

    private static DynamicObject loadArchiveLimitInfo(String balName, String billName) {
        QFilter fs = new QFilter("bal", "=", balName);
        fs.and("bill", "=", billName);
        return BusinessDataServiceHelper.loadSingle(BAL_SPDATA_SPLIT_POINT, fs.toArray());
    }


}
