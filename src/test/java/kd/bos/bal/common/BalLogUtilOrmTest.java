package kd.bos.bal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** BalLogUtil.saveError stores its bal_error_log row in a transaction of its own. */
class BalLogUtilOrmTest {

    @Test
    void savedErrorSurvivesTheRollbackOfTheOuterTransaction() {
        String marker = "orm-" + System.nanoTime();
        try (TXHandle tx = TX.required()) {
            DynamicObject mark = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_mark");
            mark.set("pointkey", marker);
            SaveServiceHelper.save(new DynamicObject[] {mark});
            BalLogUtil.saveError("BalLogUtilOrmTest", marker, "run", new IllegalStateException("boom " + marker));
            tx.markRollback();
        }
        assertFalse(QueryServiceHelper.exists("bal_check_repair_mark", new QFilter("pointkey", "=", marker).toArray()));
        DynamicObject log = QueryServiceHelper.queryOne("bal_error_log", "type,cls,method,msg,createtime",
                new QFilter("param", "=", marker).toArray());
        assertNotNull(log);
        assertEquals("error", log.getString("type"));
        assertEquals("run", log.getString("method"));
        assertTrue(log.getString("msg").contains("boom " + marker), log.getString("msg"));
        assertNotNull(log.getDate("createtime"));
    }
}
