/*
 * Carries one re-update request: the bill database route, its update rule and an operation string.
 * It also holds lazily created id and bill-id sets and a flag for whether sending succeeded. The
 * getters create empty TreeSets on first use, so elements must be mutually comparable.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DBRoute;

public class ReUpdateMsg implements Serializable {

    /**
     * 单据数据库
     */
    public final DBRoute occDb;

    /**
     * 单据的更新规则（update_rule)
     */
    public final UpdateRule rule;

    /**
     * 要更新的单据
     */
    private Set<Object> ids;

    /**
     * 单据id
     */
    private Set<Object> billIds;

    /**
     * 操作类型
     */
    public final String op;


    /**
     * 发送消息是否成功
     */
    private boolean msgSuccess;

    public ReUpdateMsg(DBRoute occDb, UpdateRule rule, String op) {
        this.occDb = occDb;
        this.rule = rule;
        this.op = op;
    }

    public void setMsgSuccess(boolean msgSuccess) {
        this.msgSuccess = msgSuccess;
    }

    // 单据相关id
    public Set<Object> getIds() {
        // getIds never returns null. setIds(null) is replaced by a fresh empty set on the next
        // call.
        if (ids == null) {
            ids = new TreeSet<>();
        }
        return ids;
    }

    void setIds(Set<Object> ids) {
        this.ids = ids;
    }

    public boolean isMsgSuccess() {
        return msgSuccess;
    }

    // 单据相关billid
    void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public Set<Object> getBillIds() {
        if (billIds == null) {
            billIds = new TreeSet<>();
        }
        return billIds;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so sets never fetched print "null". A null occDb or rule
        // throws here.
        return "UpdateInfo [db=" + occDb.getRouteKey() + ", rule=" + rule.getRuleNo() + ", billIds=" + billIds
                + ", ids=" + ids + ", op=" + op + "]";
    }

}
