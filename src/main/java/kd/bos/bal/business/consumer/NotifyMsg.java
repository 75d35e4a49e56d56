/*
 * Identifies one notification target by database key, app id, balance table and a partial/full
 * flag. equals and hashCode use exactly those four fields, so sets deduplicate targets while
 * counter and time are ignored. buildNotifyMsg converts query rows into such a set and adds one
 * extra message per balance table that has partial rows. The lock key groups work by table,
 * database and kind.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class NotifyMsg implements Serializable {

    private static final long serialVersionUID = -5008072344421915209L;

    private String dbKey;
    private String appId;
    private String bal;

    /**
     * 是否为部分异步消息
     * <ul>
     * <li>false：全量消息（type = 1）</li>
     * <li>true：部分消息（type = 2）</li>
     * </ul>
     */
    private boolean partAsyncMsg;

    /**
     * Not part of equality; it stays null until setCounter is called.
     */
    private AtomicInteger counter;

    /**
     * 最近一次 setTime() 的时间戳（毫秒）
     */
    private volatile long time;

    public NotifyMsg(String dbKey, String appId, String bal, boolean partAsyncMsg) {
        this.dbKey = dbKey;
        this.appId = appId;
        this.bal = bal;
        this.partAsyncMsg = partAsyncMsg;
    }

    public String getDLockKey() {
        // For example, bal "X", dbKey "db1" and partial give "X_db1_part". appId is not in the
        // key, so messages that differ only by app share it.
        return bal + "_" + dbKey + (partAsyncMsg ? "_part" : "_all");
    }

    public boolean isOverTime(long intervalTime) {
        // For example, time 1000, now 1600 and interval 500 give 600 > 500, which is true. An
        // elapsed time of exactly 500 is false.
        return System.currentTimeMillis() - this.time > intervalTime;
    }

    public void setTime() {
        this.time = System.currentTimeMillis();
    }

    public NotifyMsg setCounter(AtomicInteger counter) {
        this.counter = counter;
        return this;
    }

    public AtomicInteger getCounter() {
        return counter;
    }

    public static Collection<NotifyMsg> buildNotifyMsg(DynamicObject[] occDbInfos) {
        Set<NotifyMsg> msgs = new HashSet<>(8);
        try {
            Map<String, String> balAppMap = new HashMap<String, String>(8);
            for (DynamicObject data : occDbInfos) {
                String db = data.getString("db");
                String app = data.getString("app");
                String bal = data.getString("bal.id");
                String type = data.getString("type");

                // Rows with a type other than "1" or "2" are skipped. For partial rows, the last
                // app seen for a bal wins in balAppMap.
                if ("2".equals(type)) {
                    msgs.add(new NotifyMsg(db, app, bal, true));
                    balAppMap.put(bal, app);
                } else if ("1".equals(type)) {
                    msgs.add(new NotifyMsg(db, app, bal, false));
                }
            }

            // 部分消息另需按结存表自身的数据库再发一条
            for (Map.Entry<String, String> entry : balAppMap.entrySet()) {
                MainEntityType balType = MetadataServiceHelper.getDataEntityType(entry.getKey());
                // If the table's own route matches a row's db with the same app, the set absorbs
                // the duplicate.
                msgs.add(new NotifyMsg(balType.getDBRouteKey(), entry.getValue(), entry.getKey(), true));
            }

        } catch (Exception e) {
            // Any exception, including a null array, stops the loop. The messages gathered so far
            // are still returned.
            BalLogUtil.saveError("NotifyMsg", null, "buildNotifyMsg", e);
        }
        return msgs;
    }

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBal() {
        return bal;
    }

    public boolean isPartAsyncMsg() {
        return partAsyncMsg;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotifyMsg{");
        sb.append("dbKey='").append(dbKey).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append(", bal='").append(bal).append('\'');
        sb.append(", partAsyncMsg=").append(partAsyncMsg);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NotifyMsg notifyMsg = (NotifyMsg) o;
        return partAsyncMsg == notifyMsg.partAsyncMsg &&
                Objects.equals(dbKey, notifyMsg.dbKey) &&
                Objects.equals(appId, notifyMsg.appId) &&
                Objects.equals(bal, notifyMsg.bal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbKey, appId, bal, partAsyncMsg);
    }
}
