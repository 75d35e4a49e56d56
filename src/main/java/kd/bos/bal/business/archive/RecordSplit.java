/*
 * Archives the balance-table records of one task's id range in batches. split() rejects tables
 * that are not isRealBal and stops when the column list stored for the task's version differs from
 * the table's current list. It then builds a filter, loads the matching ids through
 * SparseDataLoader, and passes ascending batches to RecordSplitUtil.archiveZeroRecord, recording
 * each batch's highest id as lastsuccessid. The filter caps the range at the archive limit id and
 * ANDs in a modify-time cutoff, a quantity filter from RecordSplitUtil and any filter saved on the
 * parent task.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RecordSplit {

    private long fromId;
    private long toId;
    private QFilter otherFs;
    private final BalanceTB bal;
    private final BalConfig cfg;
    private final DynamicObject taskInfo;
    private String taskMode;
    private final Date limitDate;
    /**
     * Id boundary derived from limitDate; handleFs lowers toId to this value when toId is larger.
     */
    private final long limitId;
    private final Long lastSuccessId;
    private final int ver;

    public RecordSplit(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");
        this.ver = taskInfo.getInt("parenttask.ver");
        this.bal = BalanceTB.getBalanceTB(balName);
        this.cfg = BalConfig.loadBalConfig(balName);
        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.lastSuccessId = taskInfo.getLong("lastsuccessid");
        this.taskInfo = taskInfo;

        // Computed once per instance from the configured archive limit in days.
        limitDate = BalUtil.getDateByDays(cfg.getArchiveLimitDay());
        limitId = BalUtil.getIdByDate(limitDate);
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    public void split() {
        if (!bal.isRealBal()) {
            throw new KDBizException(ResManager.loadKDString("只有即时余额类型的余额表才能运行任务。", "RecordSplit_1", "bos-biz-balance"));
        }

        // 字段组合与发布任务时不一致则提示需要重新发布任务
        checkColList();
        TreeSet<Long> allIds = getAllIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        int batch = cfg.getRecordSplitBatch();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                split(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        if (!batchIds.isEmpty()) {
            split(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    private void checkColList() {
        // 比较发布的任务时的字段组合与余额表最新的字段组合
        List<String> taskColList = RecordSplitUtil.queryColList(bal.getName(), ver);
        List<String> balColList = bal.getColList4RecordSplit();
        if (!RecordSplitUtil.checkColList(taskColList, balColList)) {
            String msg = ResManager.loadKDString("当前任务使用的字段组合与余额表中的字段组合不一致，请重新发布任务。", "RecordSplit_0", "bos-biz-balance");
            msg += " taskColList=" + taskColList + ", balColList=" + balColList;
            throw new KDBizException(msg);
        }
    }

    private void setLastSuccessId(Object lastId) {
        taskInfo.set("lastsuccessid", lastId);
    }

    /**
     * 针对一批数据进行归档
     *
     * @param balIds 需要处理的余额表数据主键id
     */
    public void split(TreeSet<Long> balIds) {
        // The batch is copied into a list, and the config's auto-repair flag is passed through.
        RecordSplitUtil.archiveZeroRecord(ver, bal, new ArrayList<>(balIds), cfg.isAutoRepair4Archive());
    }

    private TreeSet<Long> getAllIds() {
        // 获取数据库表相应的过滤条件
        handleFs();
        setParam2Task();

        // 执行取数
        return new SparseDataLoader(taskInfo, fromId, toId).setOtherFs(otherFs).getAllIds();
    }

    private void handleFs() {
        if ("B".equals(taskMode)) {
            // Resume mode "B" starts from the larger of lastSuccessId and fromId.
            this.fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }

        // id范围不超过归档限制
        if (limitId < toId) {
            // When limitId is at or below fromId, the range becomes empty.
            this.toId = limitId;
        }

        // 限制修改时间早于归档限制日期
        String col = bal.getModifyTimeCol();
        if (col != null) {
            // Records with no modify time also pass the cutoff.
            appendFs(new QFilter(col, "<", limitDate).or(col, "is null", null));
        }

        appendFs(RecordSplitUtil.buildOccQtyFs(bal));

        // 解析过滤条件
        appendFs(parseBalFs());
    }

    private QFilter parseBalFs() {
        DynamicObject info = QueryServiceHelper.queryOne("bal_record_split", "balfsinfo_tag",
            new QFilter("id", "=", taskInfo.getLong("parenttask.id")).toArray());
        if (info == null) {
            return null;
        }

        return this.parseFs(taskInfo.getString("parenttask.bal.id"), info.getString("balfsinfo_tag"));
    }

    private QFilter parseFs(String entity, String fsInfo) {
        // Returns null when the entity or fsInfo is blank, so no saved filter means no filter.
        if (StringUtils.isAnyBlank(entity, fsInfo)) {
            return null;
        }

        // The JSON is read as a FilterCondition and built into a QFilter against the table's
        // metadata.
        FilterCondition condition = SerializationUtils.fromJsonString(fsInfo, FilterCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        FilterBuilder builder = new FilterBuilder(type, condition);
        builder.buildFilter();
        return builder.getQFilter();
    }

    private void appendFs(QFilter fs) {
        if (fs != null) {
            // Filters are combined with AND in call order, and null filters are skipped.
            this.otherFs = otherFs == null ? fs : otherFs.and(fs);
        }
    }

    private void setParam2Task() {
        // Written after handleFs, so it records the effective bounds and the combined filter.
        String msg = String.format("ver = %s, fromId=%s, toId=%s, limitId=%s, limitDate=%s, otherFs = [%s]",
            ver, fromId, toId, limitId, limitDate, otherFs);
        taskInfo.set("param_tag", msg);
    }

}
