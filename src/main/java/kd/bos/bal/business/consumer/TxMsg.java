/*
 * Holds a balance table, the bill database route and a set of bal_tx ids. BalTxUpdateConsumer
 * builds it and passes it to BalInnerUtil.handleTxMsg. skipInvalidTxs is false until set and is
 * the only reassignable field.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;

/**
 * 批量推送结存变化数据Msg
 */
public class TxMsg implements Serializable {

    /**
     * 结存对象
     */
    public final BalanceTB bal;

    /**
     * 单据数据库
     */
    public final DBRoute billDB;

    /**
     * bal_tx id值
     */
    public final Set<Long> txs;

    /**
     * 是否忽略无效txs
     */
    private boolean skipInvalidTxs;

    public TxMsg(BalanceTB bal, DBRoute billDB, Set<Long> txs) {
        this.bal = bal;
        this.billDB = billDB;
        this.txs = txs;
    }

    public boolean isSkipInvalidTxs() {
        return skipInvalidTxs;
    }

    public void setSkipInvalidTxs(boolean skipInvalidTxs) {
        this.skipInvalidTxs = skipInvalidTxs;
    }

}
