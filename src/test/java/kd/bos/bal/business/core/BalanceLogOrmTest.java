package kd.bos.bal.business.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bal.task.BalClearLog;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.deploy.MetadataDeployer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 20: BalanceLog stores an update's log with a row per rule; the scheduled BalClearLog purges old logs. */
class BalanceLogOrmTest {

    private static List<UpdateRule> rules;

    @BeforeAll
    static void deployExample() {
        MetadataDeployer.deployFolder(Paths.get("example/metadata"));
        rules = UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill");
    }

    @Test
    void logKeepsARowPerRuleAndClearLogPurgesOldLogsWithTheirRows() {
        long oldId = saveLog(11L);
        long newId = saveLog(12L);

        DynamicObject old = BusinessDataServiceHelper.loadSingle(oldId, "bal_balance_log");
        assertEquals("0", old.getString("result"));
        assertEquals("[11]", old.getString("billids_tag"));
        assertEquals("demo_inv_bill", old.getString("billname.id"));
        DynamicObjectCollection rows = old.getDynamicObjectCollection("detail");
        assertEquals(2, rows.size());
        assertEquals(rules.get(0).getId(), rows.get(0).getString("ruleno"));
        assertEquals("1", rows.get(0).getString("ruleresult"));
        assertEquals(3, rows.get(0).getInt("spdatacount"));
        assertEquals("0", rows.get(1).getString("ruleresult"));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertTrue(rows.get(1).getString("rulemsg").contains("rule failed"), rows.get(1).getString("rulemsg"));

        // The first log is made 20 days old; the task keeps 15 days.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -20);
        old.set("start", start.getTime());
        SaveServiceHelper.save(new DynamicObject[] {old});
        new BalClearLog().execute(RequestContext.getOrCreate(), Collections.singletonMap("hold_day", "15"));

        assertNull(BusinessDataServiceHelper.loadSingle(oldId, "bal_balance_log"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(newId, "bal_balance_log"));
        try (DataSet left = DB.queryDataSet("test", DBRoute.of("sys"),
                "SELECT FID FROM t_bal_balance_log_d WHERE FPARENTID = ?", oldId)) {
            assertFalse(left.hasNext());
        }
    }

    /** A log as the engine writes it: the first rule succeeds, the second fails. */
    private static long saveLog(long billId) {
        UpdateCtx ctx = new UpdateCtx("audit", "demo_inv_bill", new HashSet<>(Collections.singleton(billId)));
        BalanceLog log = new BalanceLog();
        // the first two rules of the bill
        log.startLog(rules.subList(0, 2), ctx);
        log.startRule(rules.get(0));
        log.setSuccess(rules.get(0), 5L, 3);
        log.startRule(rules.get(1));
        IllegalStateException error = new IllegalStateException("rule failed " + billId);
        log.setFail(rules.get(1), 0L, 0, error);
        log.setFail(ctx, error);
        log.save();
        return QueryServiceHelper.queryOne("bal_balance_log", "id",
                new QFilter("billids_tag", "=", "[" + billId + "]").and("billname", "=", "demo_inv_bill").toArray())
                .getLong("id");
    }
}
