/*
 * Reacts to the end of a database transaction that carries one UpdateCtx. On rollback it restores
 * balance data through BalManager unless ctx already reports the rollback as done. On commit it
 * marks the transaction ids of non-sync rules as readable. After either outcome, onEnded publishes
 * the transaction through BalManager. Failures in commit and end handling are logged with
 * saveError and not rethrown.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.tx.CommitListener;

class BalTxListener implements CommitListener {

    private UpdateCtx ctx;

    BalTxListener(UpdateCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onRollbacked() {
        boolean rollBackOver = ctx.isRollBackOver();
        BalLogUtil.info("BalTxListener.onRollbacked start: isRollBackOver = " + rollBackOver);
        if (!rollBackOver) {
            BalManager.doRollBackData(ctx);
        }
    }

    @Override
    public void onCommitted() {
        try {
            this.tryMarkSpDataReadable();
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxListener", null, "onCommitted", e);
        }
    }

    private void tryMarkSpDataReadable() {
        Map<Long, TxInfo> txInfo = this.ctx.getTxInfo();
        // Readable type "2" is batched per BalanceTB, so each table gets one tryMarkSpDataReadable
        // call with all its txids. Readable type "1" is pushed one by one into a thread-local.
        Map<BalanceTB, List<Long>> txMap = new HashMap<>(4);
        List<Long> txs;
        for (TxInfo info : txInfo.values()) {
            if (info.isSync()) {
                continue;
            }
            UpdateRule rule = info.getRule();
            BalanceTB bal = rule.getBalanceTB();
            if ("2".equals(rule.getReadableType())) {
                txs = txMap.get(bal);
                if (txs == null) {
                    txs = new ArrayList<>(8);
                    txMap.put(bal, txs);
                }
                txs.add(info.getTxid());
            } else if ("1".equals(rule.getReadableType())) {
                BalEngineUtil.addTx2ThreadLocal(bal.getName(), info.getTxid());
            }
        }
        for (Map.Entry<BalanceTB, List<Long>> entry : txMap.entrySet()) {
            BalManager.tryMarkSpDataReadable(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onEnded(boolean rollbacked) {
        try {
            BalManager.publishTx(this.ctx);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxListener", String.format("db=%s, appId=%s",
                this.ctx.getBillType().getDBRouteKey(), this.ctx.getBillType().getAppId()), "onEnded", e);
        }
    }

}
