/*
 * Builds a sparse sequence over a table of 25,000 ids and checks the segments it yields. It then
 * rebuilds the sequence twice from its saved record and drops its store table. segments() drains a
 * sequence inside try-with-resources, so each sequence is closed after use.
 */
package kd.bos.bal.business.sparse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** SparseSeq's own SQL (store table DDL, INSERT without INTO, SELECT TOP m,n) on the stand-in's database. */
class SparseSeqDbTest {

    /**
     * Adds each [from, to] pair from next() until hasNext() is false.
     */
    private static List<long[]> segments(SparseSeqParam param) {
        List<long[]> segs = new ArrayList<>();
        try (SparseSeq seq = SparseSeq.getSparseSeq(param)) {
            while (seq.hasNext()) {
                segs.add(seq.next());
            }
        }
        return segs;
    }

    @Test
    void boundariesEveryTenThousandRowsAndRebuiltTheSame() {
        DBRoute route = DBRoute.of("dbt");
        DB.execute(route, "CREATE TABLE T_DBT_SEQ_SRC (FID BIGINT NOT NULL PRIMARY KEY)");
        // Fills ids 1 to 25000 in one statement with H2's SYSTEM_RANGE table function.
        DB.execute(route, "INSERT INTO T_DBT_SEQ_SRC (FID) SELECT X FROM SYSTEM_RANGE(1, 25000)");
        SparseSeqParam param = new SparseSeqParam(route, "t_dbt_seq_src", "t_dbt_seq_src", "fid");

        // A boundary every 10,000 rows splits 25,000 ids into three segments. The first starts at
        // 0 and the last runs open-ended to Long.MAX_VALUE.
        List<long[]> segs = segments(param);
        assertEquals(3, segs.size());
        assertArrayEquals(new long[] {0, 10_000}, segs.get(0));
        assertArrayEquals(new long[] {10_000, 20_000}, segs.get(1));
        assertArrayEquals(new long[] {20_000, Long.MAX_VALUE}, segs.get(2));

        long recordId;
        try (SparseSeq seq = SparseSeq.getSparseSeq(param)) {
            recordId = seq.getId();
        }
        DynamicObject info = BusinessDataServiceHelper.loadSingle(recordId, "bal_sparse_seq");
        // Rebuilding twice must still leave three segments, so the stored boundaries are not
        // doubled by a second rebuild.
        SparseSeq.reBuildSparseSeq(info);
        SparseSeq.reBuildSparseSeq(info);
        assertEquals(3, segments(param).size());

        SparseSeq.dropStoreTb(info.getString("storetb"));
        assertFalse(DB.exitsTable(route, info.getString("storetb")));
    }
}
