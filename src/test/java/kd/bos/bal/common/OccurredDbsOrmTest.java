package kd.bos.bal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs 2 and 16: the registry of databases a balance occurred in keeps one row per (db, bal, type). */
class OccurredDbsOrmTest {

    @Test
    void secondRecordOfTheSameDbBalanceAndTypeIsAUniqueError() {
        String bal = "orm_occ_" + System.nanoTime();
        save(bal, "sys");
        Throwable e = assertThrows(Throwable.class, () -> save(bal, "sys"));
        assertTrue(BalLogUtil.isUniqueError(e), BalLogUtil.parseMsg(e, 500));
        save(bal, "other");

        Set<OccDBInfo> infos = BalUtil.getOccDBInfo(new QFilter("bal", "=", bal).and("type", "=", "2"));
        assertEquals(2, infos.size());
        assertEquals(bal, infos.iterator().next().balName);
    }

    private static void save(String bal, String db) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
        record.set("bal", bal);
        record.set("db", db);
        record.set("app", "bal");
        record.set("type", "2");
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
