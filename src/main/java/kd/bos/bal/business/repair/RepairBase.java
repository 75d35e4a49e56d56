/*
 * Base for one repair sub-task. The constructor reads an id range, an optional id set and an
 * incremental checkpoint from the task record. Subclasses supply the filters through handleFs, the
 * per-batch check and repair work, and the rollback of ids found earlier. The base check and
 * repair paths walk the sorted ids from SparseDataLoader in configured batches and write each
 * finished batch's last id to lastsuccessid. Mode C instead retries the ids stored in
 * resultdata_tag. Incremental runs with a point key save a checkpoint to bal_check_repair_mark
 * when nothing was found.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

abstract class RepairBase {

    protected String taskMode;
    /**
     * Batch size from BalConfig for the parent task's balance; a value of 0 or less makes every id
     * its own batch.
     */
    protected final int batch;
    protected Long lastSuccessId;
    /**
     * Ids found by a check, or ids left failing by a mode-C run; setResultId stores them on the
     * task as {"ids":[...]} and initResultIds reads them back.
     */
    protected Collection<Object> resultId;
    protected String seqEntityName;
    protected String seqEntityTb;
    /**
     * Id bounds handed to SparseDataLoader; the constructor may narrow them to the parent task's
     * range.
     */
    protected long fromId;
    protected long toId;
    /**
     * Extra conditions collected by handleFs through appendFs; null means none.
     */
    protected QFilter otherFs;
    protected DynamicObject taskInfo;
    protected String opRange;
    protected final boolean isIncrement;
    protected RepairPoint point;
    protected BalConfig cfg;

    /**
     * Explicit ids from the parent task, at most 1000; null means no id restriction.
     */
    protected Object[] idSet;
    /**
     * Millis at construction, saved as the checkpoint time, so the next incremental run's point
     * marks when this run began.
     */
    private final long startTime;

    /**
     * 设置基础、单据补稀疏表任务执行模式
     * @param taskMode A:正常  B: 余额表回写 C: 稀疏表回写余额表
     */
    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    /**
     * Parent's balance-side filter, or null when the parent row or its stored filter text is
     * missing.
     */
    protected QFilter parseBalFs() {
        DynamicObject balInfo = QueryServiceHelper.queryOne("bal_check_repair", "balfsinfo_tag", new QFilter("id", "=", taskInfo.getLong("parenttask.id")).toArray());
        if (balInfo == null) {
            return null;
        }
        return parseFs("parenttask.bal.id", balInfo.getString("balfsinfo_tag"));
    }

    /**
     * Turns a serialized FilterCondition into a QFilter against the entity whose id is read from
     * entityCol; a blank entity id or blank filter text yields null.
     */
    @SuppressWarnings("unchecked")
    private QFilter parseFs(String entityCol, String fsInfo) {
        String entity = taskInfo.getString(entityCol);
        if (StringUtils.isAnyBlank(entity, fsInfo)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(fsInfo, FilterCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        FilterBuilder builder = new FilterBuilder(type, condition);
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * Same as parseBalFs but for the bill entity and billfsinfo_tag.
     */
    protected QFilter parseBillFs() {
        DynamicObject billInfo = QueryServiceHelper.queryOne("bal_check_repair", "billfsinfo_tag", new QFilter("id", "=", taskInfo.getLong("parenttask.id")).toArray());
        if (billInfo == null) {
            return null;
        }
        return parseFs("parenttask.bill.id", billInfo.getString("billfsinfo_tag"));
    }


    @SuppressWarnings("unchecked")
    RepairBase(DynamicObject taskInfo) {
        this.taskInfo = taskInfo;
        this.seqEntityName = taskInfo.getString("sparseseq.entity.id");
        this.seqEntityTb = taskInfo.getString("sparseseq.entitytb");
        fromId = taskInfo.getLong("fromid");
        toId = taskInfo.getLong("toid");
        lastSuccessId = taskInfo.getLong("lastsuccessid");
        opRange = taskInfo.getString("parenttask.oprange");
        // Operation range A marks an incremental run, which also turns on checkpoint loading and
        // saving.
        this.isIncrement = "A".equals(opRange);

        String taskType = taskInfo.getString("parenttask.tasktype");
        // Parent task types J and E and incremental runs keep the task's own range and never get
        // an id set.
        if ("J".equals(taskType)||"E".equals(taskType)||isIncrement) {
            //不做任何操作
        } else {
            long idFrom = taskInfo.getLong("parenttask.idfrom");
            long idTo = taskInfo.getLong("parenttask.idto");

            // Adds one to the parent's upper bound before comparing, skipping 0 (unset) and
            // Long.MAX_VALUE, where adding would overflow. Example: parent idto 500 with task toid
            // 1000 gives toId 501.
            if (idTo > 0 && idTo != Long.MAX_VALUE) {
                idTo = idTo + 1;
            }
            // Parent bounds only narrow the range, never widen it.
            if (idFrom > 0 && idFrom > fromId) {
                fromId = idFrom;
            }

            if (idTo > 0 && idTo < this.toId) {
                this.toId = idTo;
            }
            this.idSet = tryParseIdSet(taskInfo);
        }


        this.resultId = new ArrayList<>(16);
        this.point = getPointInfo();
        this.startTime = new Date().getTime();
        cfg = BalConfig.loadBalConfig(taskInfo.getString("parenttask.bal.id"));
        this.batch = cfg.getRepairDataBatch();
    }

    /**
     * Reads the parent's comma-separated idset_tag and passes at most 1000 entries to
     * BalUtil.tryParseLong; a missing row, blank text or empty result returns null so no id filter
     * is applied.
     */
    private Object[] tryParseIdSet(DynamicObject taskInfo) {
        QFilter fs = new QFilter("id", "=", taskInfo.getLong("parenttask.id"));
        DynamicObject taskExtInfo = QueryServiceHelper.queryOne("bal_check_repair", "idset_tag", fs.toArray());
        if (taskExtInfo == null) {
            return null;
        }

        String data = taskExtInfo.getString("idset_tag");
        if (StringUtils.isBlank(data)) {
            return null;
        }

        String[] ids = data.split(",");
        int maxSize = Math.min(ids.length, 1000);
        Set<Long> idSet = new HashSet<>(maxSize);
        BalUtil.tryParseLong(ids, idSet, maxSize);
        return idSet.isEmpty() ? null : idSet.toArray();
    }


    /**
     * Restores resultId from resultdata_tag; blank text gives an empty list, and a missing ids
     * array or any parse failure is logged with the raw text and also leaves an empty list.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void initResultIds() {
        String dataStr = null;
        try {
            dataStr = taskInfo.getString("resultdata_tag");
            if (StringUtils.isBlank(dataStr)) {
                resultId = new ArrayList<>(16);
            } else {
                JSONObject returnData = JSON.parseObject(dataStr);
                JSONArray ids = returnData.getJSONArray("ids");
                resultId = new ArrayList(ids);
            }
        } catch (Throwable e) {
            BalLogUtil.error("initResultIds error : " + dataStr, e);
            resultId = new ArrayList<>(16);
        }
    }

    /**
     * Subclass hook run before ids are loaded; it may move fromId/toId or add filters through
     * appendFs.
     */
    protected abstract void handleFs();

    /**
     * Null is ignored, so hooks can pass parseBalFs or parseBillFs results directly.
     */
    protected final void appendFs(QFilter fs) {
        if (fs == null) {
            return;
        }
        otherFs = otherFs == null ? fs : otherFs.and(fs);
    }

    private TreeSet<Long> getAllIds() {
        // handleFs must run first, because the bounds and filters it sets are both written to
        // param_tag and passed to the loader.
        handleFs();
        setParam2Task();
        SparseDataLoader loader = new SparseDataLoader(taskInfo, this.fromId, this.toId).setOtherFs(otherFs);
        if (idSet != null) {
            loader.setIdSet(idSet);
        }
        return loader.getAllIds();
    }

    /**
     * The finally block writes resultId back even when a batch throws, but the checkpoint is saved
     * only when no exception escapes.
     */
    public void check() {
        try {
            if ("C".equals(taskMode)){
                repair4Check();
            } else {
                checkData();
            }
        } finally {
            setResultId();
        }
        savePointInfo();
    }

    /**
     * Saves only for an incremental mode-A run with no findings and a point key. Id and time each
     * take the larger of current and stored values, e.g. stored (800, T0), lastsuccessid 1200 and
     * start T1 > T0 give (1200, T1). A new transaction keeps the write apart from the caller's,
     * and errors are logged and swallowed.
     */
    protected void savePointInfo() {
        try {
            String pointKey = taskInfo.getString("pointkey");
            if (isIncrement && "A".equals(taskMode) && resultId.isEmpty() && StringUtils.isNotBlank(pointKey)) {
                long idPoint = taskInfo.getLong("lastsuccessid");
                RepairPoint pointInfo = new RepairPoint(idPoint, this.startTime);
                if (point != null) {
                    pointInfo.setIdPoint(Math.max(pointInfo.getIdPoint(), point.getIdPoint()));
                    pointInfo.setTimePoint(Math.max(pointInfo.getTimePoint(), point.getTimePoint()));
                }
                QFilter fs = new QFilter("pointkey", "=", pointKey);
                DynamicObject table = BusinessDataServiceHelper.loadSingle("bal_check_repair_mark", fs.toArray());
                if (table == null) {
                    table = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_mark");
                    table.set("pointkey", pointKey);
                }
                table.set("modifydate", new Date());
                table.set("tasktype", getTaskType4Point());
                table.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                table.set("pointinfo", pointInfo.toJsonStr());
                try(TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[]{table});
                }
            }
        } catch (Throwable e) {
            BalLogUtil.error("savePointInfo error:", e);
        }

    }

    /**
     * Task type written to the mark row; the base writes null.
     */
    protected String getTaskType4Point(){
        return null;
    }

    protected String buildParamMsg(){
        String paramStr = String.format("fromId=%s, toId=%s, otherFs = [%s]", fromId, toId, otherFs);
        if (this.point != null) {
            paramStr += ", pointInfo=" + this.point;
        }
        paramStr += ", idSet.size=" + (idSet == null ? 0 : idSet.length);

        return paramStr;
    }

    private void setParam2Task() {
        taskInfo.set("param_tag", buildParamMsg());
    }

    /**
     * Clearing the tag when empty leaves a later mode-C run nothing to retry.
     */
    protected void setResultId(){
        if (!resultId.isEmpty()) {
            JSONObject param = new JSONObject();
            param.put("ids", resultId);
            taskInfo.set("resultdata_tag", param.toJSONString());
        } else {
            taskInfo.set("resultdata_tag", null);
        }
    }


    /**
     * Afterwards resultId holds only ids from batches that threw, so a rerun retries just those.
     * Example: batch 2 and ids [4,6,9] run [4,6] then [9]; if [9] fails, resultId becomes [9].
     */
    private void repair4Check() {
        initResultIds();

        List<Object> resultDatas = new ArrayList<>(batch);
        List<Object> failDatas = new ArrayList<>(batch);
        for (Object id : resultId) {
            resultDatas.add(id);

            if (resultDatas.size() >= batch) {
                innerRepair4Check(resultDatas, failDatas);
                resultDatas.clear();
            }
        }

        if (!resultDatas.isEmpty()) {
            innerRepair4Check(resultDatas, failDatas);

        }

        this.resultId = failDatas;
    }

    /**
     * Catching per batch lets later batches still run; each failure overwrites errormsg_tag, so
     * only the last failing batch's message remains.
     */
    private void innerRepair4Check(List<Object> resultDatas, List<Object> failDatas) {
        try {
            repair4Check(resultDatas);
        } catch (Throwable e) {
            failDatas.addAll(resultDatas);
            BalLogUtil.error("repair4Check error : ", e);
            taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
        }
    }

    protected abstract void repair4Check(List<?> dataIds);

    protected void checkUpdateRule() {
        // NONE
    }

    /**
     * The TreeSet keeps ids ascending, so batchIds.last() is the highest id done and lastsuccessid
     * only grows. Example: batch 3 and ids {5,7,9,12} check {5,7,9} and record 9, then check {12}
     * and record 12.
     */
    protected void checkData() {
        checkUpdateRule();

        TreeSet<Object> batchIds = new TreeSet<>();
        TreeSet<Long> allIds = getAllIds();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                checkData(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        if (!batchIds.isEmpty()) {
            checkData(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    protected abstract void checkData(TreeSet<Object> dataIds);

    /**
     * Same batching as checkData but repairs each batch; an exception stops the loop with
     * lastsuccessid at the last finished batch and skips the checkpoint.
     */
    public void repair() {
        checkUpdateRule();

        TreeSet<Object> batchIds = new TreeSet<>();
        TreeSet<Long> allIds = getAllIds();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                repairData(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        if (!batchIds.isEmpty()) {
            repairData(batchIds);
            setLastSuccessId(batchIds.last());
        }
        savePointInfo();
    }

    protected abstract void repairData(TreeSet<Object> dataIds);


    public Collection<Object> getResult() {
        return resultId;
    }

    /**
     * Only updates the task record; the lastSuccessId field keeps the value read at construction.
     */
    protected void setLastSuccessId(Object lastId) {
        this.taskInfo.set("lastsuccessid", lastId);
    }

    /**
     * Loads the stored checkpoint for incremental tasks with a point key, otherwise returns null;
     * a missing mark row passes null to RepairPoint.buildRepairPoint.
     */
    private RepairPoint getPointInfo() {
        RepairPoint pointInfo = null;
        String pointKey;
        if (isIncrement && StringUtils.isNotBlank(pointKey = taskInfo.getString("pointkey"))) {
            QFilter fs = new QFilter("pointkey", "=", pointKey);
            DynamicObject repair = QueryServiceHelper.queryOne("bal_check_repair_mark", "pointinfo", fs.toArray());
            String infoStr = repair == null ? null : repair.getString("pointinfo");
            pointInfo = RepairPoint.buildRepairPoint(infoStr);
        }
        return pointInfo;
    }

}
