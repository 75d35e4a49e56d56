/*
 * Exposes engine helpers as public static methods, and most of them forward unchanged to
 * BalEngineUtil or BalSpDataSplitManager. isTheSameKey holds its own logic for comparing balance
 * keys.
 */
package kd.bos.bal.business.core;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.orm.query.QFilter;

/**
 * 跨bos包中转方法
 */
public class BalInnerUtil {
    public static MapFunction getHandleNullMapFunc(RowMeta rowMeta, Collection<String> cols) {
        return new HandleNullMapFunc(rowMeta, cols);
    }

    public static DataSet getData4Check(UpdateRule rule, Set<Object> billIds, boolean distinctEntry) {
        return BalEngineUtil.getData4Check(rule, billIds, distinctEntry);
    }

    public static QFilter getRuleUpdatedFs(UpdateRule rule) {
        return BalEngineUtil.getRuleUpdatedFs(rule);
    }

    public static String calKeyStr(Row row, List<String> keyCols) {
        return BalEngineUtil.calKeyStr(row, keyCols);
    }

    /**
     * Two rows share a key when their key strings are equal. For a per-period balance, the row's
     * period column must also equal its old-period column. For example, keys equal with period 3
     * vs old period 2 gives false.
     */
    public static boolean isTheSameKey(BalanceTB balanceTB, String key, String oldKey, Row row) {
        boolean isSame = key.equals(oldKey);
        return balanceTB.isPerBal() ?
                isSame && row.getInteger(balanceTB.getPeriodCol()).intValue() == row.getInteger(balanceTB.toOldSpCol(balanceTB.getPeriodCol())).intValue() :
                isSame;
    }

    public static Object[] parseQtyParam(Row row, List<String> paramCols, Set<String> qtyCols) {
        return BalEngineUtil.parseQtyParam(row, paramCols, qtyCols);
    }

    public static void handleTxMsg(TxMsg txMsg) {
        BalEngineUtil.handleTxMsg(txMsg);
    }

    public static void collectTxFromThreadLocal(String name, Set<Long> txSet) {
        BalEngineUtil.collectTxFromThreadLocal(name, txSet);
    }

    /**
     * Delegates to BalSpDataSplitManager for the archive limit id of the given balance and bill.
     */
    public static long getSpDataLimitId4Check(String bal, String bill) {
        return BalSpDataSplitManager.getArchiveLimitId(bal, bill);
    }

    public static void forceUnLockUpdate(BalanceTB bal) {
        BalEngineUtil.forceUnLockUpdate(bal);
    }

    public static void lockUpdate(BalanceTB bal, List<Object[]> params) {
        BalEngineUtil.lockUpdate(bal, params);
    }
}
