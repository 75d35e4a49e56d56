/*
 * Carries the table, column, route and limit settings that SparseSeq.getSparseSeq reads. The
 * entity constructor takes the column from the entity's primary key alias and the route and entity
 * table from its metadata. The other constructor takes these values directly and leaves entity
 * null. Both constructors lower-case every non-null name.
 */
package kd.bos.bal.business.sparse;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SparseSeqParam implements Serializable {

    private static final long serialVersionUID = 8014293469570073888L;
    private String entity;
    private String entityTb;
    private String actualTb;
    private final DBRoute dbRoute;
    private String sparseCol;
    private int sparseSize;

    /**
     * The defaults cover the whole non-negative range, and the setters ignore values outside it.
     */
    private long maxLimit = Long.MAX_VALUE;
    private long minLimit = 0;

    /**
     * Non-positive values are ignored, so maxLimit always stays above 0.
     */
    public void setMaxLimit(long maxLimit) {
        if (maxLimit > 0) {
            this.maxLimit = maxLimit;
        }
    }

    /**
     * Negative values are ignored; 0 means SparseSeq applies no lower filter.
     */
    public void setMinLimit(long minLimit) {
        if (minLimit >= 0) {
            this.minLimit = minLimit;
        }
    }

    public long getMaxLimit() {
        return maxLimit;
    }

    public long getMinLimit() {
        return minLimit;
    }

    public SparseSeqParam(String entity, String actualTb) {
        this.entity = entity;
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(entity);
        sparseCol = meta.getPrimaryKey().getAlias();
        dbRoute = DBRoute.of(meta.getDBRouteKey());
        this.entityTb = meta.getAlias();
        this.actualTb = actualTb;
        toLowerCase();
    }

    private void toLowerCase() {
        if (this.entity != null) {
            this.entity = entity.toLowerCase(Locale.ENGLISH);
        }
        if (this.sparseCol != null) {
            this.sparseCol = sparseCol.toLowerCase(Locale.ENGLISH);
        }
        if (this.entityTb != null) {
            this.entityTb = entityTb.toLowerCase(Locale.ENGLISH);
        }
        if (this.actualTb != null) {
            this.actualTb = actualTb.toLowerCase(Locale.ENGLISH);
        }
    }

    public SparseSeqParam(DBRoute dbRoute, String entityTb, String actualTb, String idCol) {
        this.dbRoute = dbRoute;
        this.entityTb = entityTb;
        this.actualTb = actualTb;
        this.sparseCol = idCol;
        toLowerCase();
    }

    public String getEntity() {
        return entity;
    }

    public String getEntityTb() {
        return entityTb;
    }

    public String getActualTb() {
        return actualTb;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public int getSparseSize() {
        return sparseSize;
    }

    public String getSparseCol() {
        return sparseCol;
    }

    /**
     * Rounds down to a multiple of 1000 and falls back to 10000 outside 1000..100000. For example,
     * 25500 becomes 25000, 500 becomes 0 and then 10000, and 150000 becomes 10000.
     */
    public void setSparseSize(int sparseSize) {
        sparseSize = sparseSize / 1000 * 1000;
        this.sparseSize = (sparseSize > 100000 || sparseSize < 1000) ? 10000 : sparseSize;
    }
}
