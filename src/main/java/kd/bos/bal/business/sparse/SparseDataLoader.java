/*
 * Collects the sorted set of ids in the half-open range [fromId, toId) for the sparse sequence
 * that taskInfo refers to. Its "sparseseq.*" properties supply the database key, id column,
 * physical table, entity and entity table. The optional idSet and otherFs narrow the result and
 * must be set before getAllIds runs. Without otherFs it reads the physical table with plain SQL.
 * With otherFs it runs an entity query, and when the physical table differs from the entity table
 * it first samples one id from the physical table to pin the query through a sharding hint.
 */
package kd.bos.bal.business.sparse;

import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 稀疏数据加载器
 */
public class SparseDataLoader {

    /**
     * Record whose sparseseq reference supplies every table, column and route name that getAllIds
     * uses.
     */
    private final DynamicObject taskInfo;
    /**
     * Inclusive lower bound; toId is the exclusive upper bound, and fromId >= toId yields an empty
     * set without any query.
     */
    private final long fromId;
    private final long toId;

    /**
     * When non-null, only ids inside this array are kept, in both query paths.
     */
    private Object[] idSet;
    /**
     * Extra ORM filter; a non-null value switches getAllIds from direct SQL to an entity query.
     */
    private QFilter otherFs;


    public SparseDataLoader setOtherFs(QFilter otherFs) {
        this.otherFs = otherFs;
        return this;
    }

    public void setIdSet(Object[] idSet) {
        this.idSet = idSet;
    }

    public SparseDataLoader(DynamicObject taskInfo, long fromId, long toId) {
        this.taskInfo = taskInfo;
        this.fromId = fromId;
        this.toId = toId;
    }

    /**
     * Ids come back ascending because a TreeSet orders them, and duplicate ids collapse into one
     * entry.
     */
    public TreeSet<Long> getAllIds() {
        TreeSet<Long> ids = new TreeSet<>();
        if (fromId >= toId) {
            return ids;
        }
        DataSet data = null;
        try {
            String dbKey = taskInfo.getString("sparseseq.dbkey");
            String tidCol = taskInfo.getString("sparseseq.sparsecol");
            String actualTb = taskInfo.getString("sparseseq.actualtb");
            String seqEntityName = taskInfo.getString("sparseseq.entity.id");
            String seqEntityTb = taskInfo.getString("sparseseq.entitytb");
            if (otherFs == null) {
                SqlBuilder sql = new SqlBuilder();
                // The column is aliased as id so that the shared row loop can read getLong("id")
                // whichever branch ran.
                sql.append("SELECT").append(tidCol).append("id").append("FROM");
                sql.append(actualTb).append("WHERE").append(tidCol + ">=?", fromId);
                sql.append("AND").append(tidCol + "<?", toId);
                if (idSet != null) {
                    sql.append("AND").appendIn(tidCol, idSet);
                }
                data = DB.queryDataSet("getAllIdsById", DBRoute.of(dbKey), sql);
            } else {
                HintCondition hint = null;
                // Equal table names need no hint. Otherwise one nonzero id from the physical table
                // becomes the sharding key value: a first row holding 5001 gives the hint tidCol =
                // 5001.
                if (!actualTb.equals(seqEntityTb)) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("SELECT TOP 1").append(tidCol).append("id");
                    sql.append("FROM").append(actualTb).append("WHERE").append(tidCol).append("!=0");

                    long hintId = 0L;
                    try (DataSet idData = DB.queryDataSet("getHintId", DBRoute.of(dbKey), sql)) {
                        if (idData.hasNext()) {
                            hintId = idData.next().getLong("id");
                        }
                    }
                    // No nonzero id was found, so there is nothing to route to and an empty set is
                    // returned.
                    if (hintId <= 0L) {
                        return ids;
                    }
                    hint = new HintCondition(tidCol, FilterType.eq, hintId);
                }

                QFilter fs = new QFilter("id", ">=", fromId);
                fs.and("id", "<", toId);
                if (idSet != null) {
                    fs.and("id", "in", idSet);
                }
                fs.and(otherFs);

                if (hint == null) {
                    data = QueryServiceHelper.queryDataSet("getAllIdsByFs", seqEntityName, "id", fs.toArray(), null);
                } else {
                    BalLogUtil.info("use hint = " + hint);
                    // Try-with-resources binds the hint to seqEntityTb only while this query is
                    // issued.
                    try (ShardingHintContext shardingHintContext = ShardingHintContext.createAndSet(seqEntityTb, new HintCondition[] {hint})) {
                        data = QueryServiceHelper.queryDataSet("getAllIdsByHint", seqEntityName, "id", fs.toArray(), null);
                    }
                }
            }
            for (Row row : data) {
                ids.add(row.getLong("id"));
            }
        } finally {
            // The finally block closes whichever DataSet was opened, also when a query or a row
            // read throws.
            if (data != null) {
                data.close();
            }
        }
        return ids;
    }

}
