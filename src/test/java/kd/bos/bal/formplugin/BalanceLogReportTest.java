/*
 * Audits bills through the AsyncBills steps, finds the update log each audit writes, and backdates
 * log rows with plain SQL. It then runs the bal_clearlog task to see which rows it deletes. The
 * second test shows the task clamps hold_day to 1..60. With 0 it still keeps a log 12 hours old,
 * so at least one day is held. With 90 it still deletes a log 61 days old, so at most 60 days are
 * held.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job 20: the update log of bills (form BalanceLogEdit) and its scheduled clean-up (BalClearLog). */
class BalanceLogReportTest {
    private static final long HOUR = 3600_000L;

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    private static Object auditedBillLog(String material) {
        Object bill = AsyncBills.saveBill(material, "1");
        AsyncBills.op("audit", bill);
        AsyncBills.idle();
        // The log is looked up as type 1 with billids_tag equal to the bill id in brackets, e.g.
        // [123]; idle() runs first so the log row exists by then.
        return QueryServiceHelper.queryOne("bal_balance_log", "id", new QFilter("billids_tag", "=", "[" + bill + "]")
                .and("type", "=", "1").toArray()).get("id");
    }

    private static void age(Object logId, long millis) {
        // Sets FSTART to now minus the given milliseconds, the age the clean-up is tested against.
        AsyncBills.update("UPDATE T_BAL_BALANCE_LOG SET FSTART = ? WHERE FID = ?", new Date(System.currentTimeMillis() - millis), logId);
    }

    private static boolean exists(String entity, Object id) {
        return QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray());
    }

    @Test
    void logShowsBillNumbersAndOldLogsAreCleared() {
        String m = AsyncBills.material("LG");
        Object old = auditedBillLog(m);
        FormHost form = FormHost.openForm("bal_balance_log", old);
        assertEquals(m, form.getModel().getValue("billnos_tag"));
        assertFalse(form.getModel().getDataChanged());

        Object recent = auditedBillLog(AsyncBills.material("LG"));
        // With hold_day 2 (48 hours), the 72-hour-old log and error row are deleted while the
        // 36-hour-old log stays.
        age(old, 72 * HOUR);
        age(recent, 36 * HOUR);
        // The error row is keyed by the material, so it can be found and backdated through
        // FCREATETIME.
        BalLogUtil.saveError("BalanceLogReportTest", m, "clear", new IllegalStateException(m));
        Object error = QueryServiceHelper.queryOne("bal_error_log", "id", new QFilter("param", "=", m).toArray()).get("id");
        AsyncBills.update("UPDATE T_BAL_ERROR_LOG SET FCREATETIME = ? WHERE FID = ?", new Date(System.currentTimeMillis() - 72 * HOUR), error);

        Host.runTask("bal_clearlog", Map.of("hold_day", 2));
        assertFalse(exists("bal_balance_log", old));
        assertFalse(exists("bal_error_log", error));
        assertTrue(exists("bal_balance_log", recent));
    }

    @Test
    void holdDaysAreKeptBetweenOneAndSixty() {
        Object log = auditedBillLog(AsyncBills.material("LH"));
        age(log, 12 * HOUR);
        Host.runTask("bal_clearlog", Map.of("hold_day", 0));
        assertTrue(exists("bal_balance_log", log));

        age(log, 61 * 24 * HOUR);
        Host.runTask("bal_clearlog", Map.of("hold_day", 90));
        assertFalse(exists("bal_balance_log", log));
    }
}
