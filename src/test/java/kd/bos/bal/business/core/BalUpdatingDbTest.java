package kd.bos.bal.business.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.db.DB;

/** T_BAL_UPDATING comes from the module's SQL script and takes the module's own statements. */
class BalUpdatingDbTest {

    private static Object[] row(long billId, String rule, long txId, Date time) {
        return new Object[] {DB.genGlobalLongId(), billId, "dbt_db", "dbt_app", "dbt_bal", rule, "dbt_bill", time,
            txId, 1L, "node1", 0};
    }

    @Test
    void secondInsertOfTheSameBillAndRuleIsAUniqueError() {
        DB.executeBatch(IBalance.BAL_DB, BalSQL.ADD_UPDATING,
                Collections.singletonList(row(9001L, "dbt_rule", 1L, new Date())));
        RuntimeException e = assertThrows(RuntimeException.class, () -> DB.executeBatch(IBalance.BAL_DB,
                BalSQL.ADD_UPDATING, Collections.singletonList(row(9001L, "dbt_rule", 2L, new Date()))));
        assertTrue(BalLogUtil.isUniqueError(e));
        assertFalse(BalLogUtil.isUniqueError(new RuntimeException("other")));
    }

    @Test
    void pollingQueryGivesEachTransactionOnce() {
        Date old = new Date(System.currentTimeMillis() - 60_000);
        long tx = DB.genGlobalLongId();
        DB.executeBatch(IBalance.BAL_DB, BalSQL.ADD_UPDATING,
                Arrays.asList(row(9101L, "dbt_poll", tx, old), row(9102L, "dbt_poll", tx, old)));
        try (DataSet rows = DB.queryDataSet("poll", IBalance.BAL_DB, BalSQL.GET_UPDATING_BY_TIME_AND_TXID,
                "dbt_bal", "dbt_db", "dbt_app", new Date(), tx - 1)) {
            Row first = rows.next();
            assertEquals(tx, first.getLong("FTXID"));
            assertEquals("dbt_bill", first.getString("fbillentity"));
            assertFalse(rows.hasNext());
        }
    }
}
