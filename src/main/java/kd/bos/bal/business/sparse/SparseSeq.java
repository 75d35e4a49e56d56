/*
 * Splits the values of one id column into consecutive ranges by storing boundary values in a
 * dedicated table in the balance database, then hands the ranges out through an iterator.
 * getSparseSeq finds or creates the bal_sparse_seq registry record for the table, database key and
 * column, and makes sure its store table exists. It then appends boundaries above the largest one
 * already stored and opens a DataSet of stored boundaries limited to the param's min and max. Each
 * next returns a [from, to] pair whose lower end is the previous upper end. reBuildSparseSeq
 * instead empties and refills an existing store table, and instances hold an open DataSet until
 * closed.
 */
package kd.bos.bal.business.sparse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 稀疏序列
 *
 */
public class SparseSeq implements AutoCloseable, Iterator<long[]> {
    private long id;
    /**
     * Default step size, replaced by the registry's sparsesize when a record already exists.
     */
    private int sparseSize = 10000;

    private String entity;
    private String entityTb;
    private String actualTb;
    private DBRoute dbRoute;
    private String storeTb;
    private String sparseCol;

    /**
     * Open cursor over the stored boundaries, set only on the getSparseSeq path; close releases
     * it.
     */
    private DataSet sparseData;
    private String saveSQL;
    private String selectSQL;

    /**
     * Iteration range: from advances to each returned boundary, while to stays fixed as the upper
     * end of the last pair.
     */
    private volatile long to = Long.MAX_VALUE;
    private volatile long from = 0;

    public void setEntityName(String entityName) {
        this.entity = entityName;
        if (this.entity != null) {
            this.entity = entity.toLowerCase(Locale.ENGLISH);
        }
    }

    public long getId() {
        return id;
    }


    private SparseSeq(SparseSeqParam param) {
        this.entity = param.getEntity();
        this.entityTb =  param.getEntityTb();
        this.actualTb = param.getActualTb();
        this.dbRoute = param.getDBRoute();
        this.sparseCol = param.getSparseCol();
        this.from = param.getMinLimit();
        this.to = param.getMaxLimit();
    }

    private SparseSeq() {
    }

    public static SparseSeq getSparseSeq(SparseSeqParam param) {
        SparseSeq seq = new SparseSeq(param);
        seq.buildSparseData();
        return seq;
    }

    /**
     * Rebuild path: the fields come straight from the registry record, and the store table is
     * checked and truncated. Refilling then starts from 0 because getLastId finds the table empty.
     * sparseData stays null here, so close does nothing.
     */
    public static void reBuildSparseSeq(DynamicObject sparseSeqInfo) {
        try (SparseSeq sparseSeq = new SparseSeq()) {
            sparseSeq.dbRoute = DBRoute.of(sparseSeqInfo.getString("dbkey"));
            sparseSeq.actualTb = sparseSeqInfo.getString("actualtb");
            sparseSeq.sparseCol = sparseSeqInfo.getString("sparsecol");
            sparseSeq.storeTb = sparseSeqInfo.getString("storetb");
            sparseSeq.id = sparseSeqInfo.getLong("id");
            sparseSeq.initParam();
            // Guard so that only an existing table with the T_BAL prefix can be truncated.
            if (!isStoreTb(sparseSeq.storeTb)) {
                throw new KDBizException(ResManager.loadKDString("存储表{0}不符合规范，请人工检查清理。",
                        "SparseSeq_0", "bos-biz-balance", sparseSeq.storeTb));
            }
            sparseSeq.clearStoreTb();
            sparseSeq.appendSparseData();
        }
    }

    /**
     * Case-insensitive check: "t_bal123" becomes "T_BAL123", passes the prefix test, and must then
     * also exist in the balance database.
     */
    private static boolean isStoreTb(String tb) {
        tb = tb.toUpperCase(Locale.ENGLISH);
        return tb.startsWith("T_BAL") && DB.exitsTable(IBalance.BAL_DB, tb);
    }

    private static void dropTb(String tb) {
        // Runs in its own new transaction, separate from any transaction the caller has open.
        try (TXHandle ignored = TX.requiresNew("dropTb")) {
            DB.execute(IBalance.BAL_DB, "DROP TABLE " + tb);
        }
    }

    public static void dropStoreTb(String tb) {
        if (isStoreTb(tb)) {
            dropTb(tb);
        }
    }

    private void clearStoreTb() {
        try (TXHandle ignored = TX.requiresNew("clearStoreTb")) {
            DB.execute(IBalance.BAL_DB, "TRUNCATE TABLE " + storeTb);
        }
    }

    /**
     * Order matters: initParam sets storeTb and the SQL strings that the next two steps depend on.
     */
    private void buildSparseData() {
        initParam();
        appendSparseData();
        setSparseData();
    }

    private void initParam() {
        this.storeTb = applyStoreTb();
        saveSQL = "INSERT " + storeTb + "(FSEG) VALUES (?)";
        // selectSQL takes lastId as its only parameter and reads sparseCol above it in ascending
        // order, with the row count set by the TOP 1,sparseSize clause.
        selectSQL = "SELECT TOP 1," + sparseSize + " " + sparseCol + " FROM " + actualTb
                + " WHERE " + sparseCol + " > ? ORDER BY " + sparseCol + " ASC ";
    }

    /**
     * Looks up the registry by table, database key and column, returns the store table name, and
     * sets id as a side effect.
     */
    private String applyStoreTb() {
        String dbkey = dbRoute.getRouteKey();

        QFilter fs = new QFilter("actualtb", "=", actualTb).and("dbkey", "=", dbkey).and("sparsecol", "=", sparseCol);

        DynamicObject sparseInfo = QueryServiceHelper.queryOne("bal_sparse_seq", "id,storetb,sparsesize", fs.toArray());
        if (sparseInfo == null) {// 还没有序列
            sparseInfo = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");

            sparseInfo.set("modifier", RequestContext.getOrCreate().getCurrUserId());
            sparseInfo.set("modifydate", new Date());
            sparseInfo.set("actualtb", actualTb);
            sparseInfo.set("entitytb", entityTb);
            sparseInfo.set("entity", entity);
            sparseInfo.set("sparsecol", sparseCol);
            sparseInfo.set("sparsesize", sparseSize);
            sparseInfo.set("dbkey", dbkey);

            // The table is created before the record is saved. If saving fails, the transaction is
            // rolled back and the new table is dropped, so no table is left without a record.
            String storeTb = createStoreTb();
            sparseInfo.set("storetb", storeTb);

            try (TXHandle tx = TX.requiresNew("applyStoreTb")) {
                try {
                    SaveServiceHelper.save(new DynamicObject[] {sparseInfo});
                } catch (Throwable e) {
                    tx.markRollback();
                    dropTb(storeTb);
                    throw e;
                }
            }
        } else {
            // If an existing record's table is missing, an empty table with the same name is
            // created again.
            String tb = sparseInfo.getString("storetb").toUpperCase(Locale.ENGLISH);
            if (!DB.exitsTable(IBalance.BAL_DB, tb)) {
                createTb(tb);
            }
            this.sparseSize = sparseInfo.getInt("sparsesize");
        }
        this.id = sparseInfo.getLong("id");
        return sparseInfo.getString("storetb");
    }

    private String buildName() {
        return "t_bal" + DB.genGlobalLongId();
    }

    private String createStoreTb() {
        String tb = buildName().toUpperCase(Locale.ENGLISH);
        createTb(tb);
        return tb;
    }

    private void createTb(String tb) {
        try (TXHandle tx = TX.requiresNew("createTb")) {
            // Refuses an existing table, then checks again after the DDL so that a creation that
            // failed without an error still raises one.
            if (DB.exitsTable(IBalance.BAL_DB, tb)) {
                throw new KDBizException(ResManager.loadKDString("存储表{0}已存在。",
                        "SparseSeq_1", "bos-biz-balance", tb));
            }
            String[] tbSQLs = new String[] {
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tb + "') CREATE TABLE " + tb
                            + " ( FSEG BIGINT NOT NULL DEFAULT '0' ) ",
                    "EXEC P_ALTERPK 'PK_" + tb + "', '" + tb + "', 'FSEG', '1' " };
            for (String tbSQL : tbSQLs) {
                executeSql(tbSQL);
            }
            if (!DB.exitsTable(IBalance.BAL_DB, tb)) {
                throw new KDBizException(ResManager.loadKDString("存储表{0}创建失败。",
                        "SparseSeq_2", "bos-biz-balance", tb));
            }
        }
    }

    private static void executeSql(String sql) {
        DB.execute(IBalance.BAL_DB, sql);
    }

    /**
     * Largest stored boundary, or 0 for an empty table; appending resumes from this value.
     */
    private Long getLastId() {
        try (DataSet data = DB.queryDataSet("getLastId",
                IBalance.BAL_DB, "SELECT TOP 1 FSEG FROM " + storeTb + " ORDER BY FSEG DESC")) {
            if (data.hasNext()) {
                return data.next().getLong("FSEG");
            }
        }
        return 0L;
    }

    private void appendSparseData() {
        final int batchSave = 1000;
        Long lastId = getLastId();

        List<Object[]> idSegs = new ArrayList<>(batchSave);
        // Each boundary found becomes the next lastId, and the loop ends when the query returns no
        // row. Batches are written once the list exceeds batchSave, that is at 1001 entries, and
        // the remainder is written after the loop.
        while (lastId != null) {
            lastId = buildSparseData(lastId);
            if (lastId != null) {
                idSegs.add(new Object[] {lastId});
            }
            if (idSegs.size() > batchSave) {
                saveSparseData(idSegs);
                idSegs.clear();
            }
        }
        if (!idSegs.isEmpty()) {
            saveSparseData(idSegs);
        }
    }

    private void saveSparseData(List<Object[]> sparseData) {
        try (TXHandle tx = TX.requiresNew("saveSparseData")) {
            DB.executeBatch(IBalance.BAL_DB, saveSQL, sparseData);
        }
    }

    /**
     * 查询下一组序列的最大值
     * @param lastId 已分配的最大ID
     * @return 返回下一组的最大值，如果没有数据则返回null
     */
    private Long buildSparseData(Long lastId) {
        // Null tells appendSparseData that no values above lastId remain.
        try (DataSet data = DB.queryDataSet("buildSparseData", this.dbRoute, selectSQL, lastId)) {
            return data.hasNext() ? data.next().getLong(sparseCol) : null;
        }
    }

    private void setSparseData() {
        String sql = "SELECT FSEG FROM " + storeTb;
        // Only the lower limit needs a guard, because to defaults to Long.MAX_VALUE and
        // SparseSeqParam keeps it positive. For example, from 0 and to 5000 give just WHERE FSEG
        // <5000.
        if (from > 0) {
            sql += " WHERE  FSEG >= " + from;
        }
        if (to > 0) {
            sql += (from > 0 ? " AND FSEG < " : " WHERE FSEG <") + to;
        }
        sql += " ORDER BY FSEG ASC ";
        sparseData = DB.queryDataSet("setSparseData", IBalance.BAL_DB, sql);
    }

    @Override
    public void close() {
        if (sparseData != null) {
            sparseData.close();
        }
    }

    /**
     * Starts true, so even with no stored boundaries one [from, to] pair is returned.
     */
    private volatile boolean hasVal = true;

    @Override
    public boolean hasNext() {
        return hasVal;
    }

    @Override
    public long[] next() {
        if (!hasVal) {
            throw new RuntimeException("Iterator is empty, SparseSeq can not next");
        }
        long[] fromTo;
        // Trace with boundaries 100 and 200, from 0 and to Long.MAX_VALUE: the calls return
        // [0,100], then [100,200], then [200,Long.MAX_VALUE], after which hasNext is false.
        if (sparseData.hasNext()) {
            Row row = sparseData.next();
            long boundary = row.getLong("FSEG");
            fromTo = new long[] {from, boundary};
            from = boundary;
        } else {
            fromTo = new long[] {from, to};
            hasVal = false;
        }
        return fromTo;
    }

}
