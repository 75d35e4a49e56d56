/*
 * Notifies balance MQ consumers about the selected records inside the operation transaction.
 * Before the messages are built, records without an app id get one looked up from their db key.
 * Every source entity named in bal_balanceupdaterule is resolved to its metadata, giving a map
 * from DB route key to application id, and the filled records are saved. NotifyMsg.buildNotifyMsg
 * then turns all records into messages for BalManager.notifyMQConsumer.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 *  通知MQ消费者
 *  <p>
 *      没有应用ID的，自动补上应用ID。
 *  <p>
 * </pre>
 */
public class BalOccurredDBNotifyMqOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // db, app, bal and type are loaded so that the app fill-in and the message building can
        // read them.
        List<String> cols = e.getFieldKeys();
        cols.add("db");
        cols.add("app");
        cols.add("bal");
        cols.add("type");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // 自动填上应用ID
        checkAndFillApp(datas);
        // 发送消息
        Collection<NotifyMsg> msgs = NotifyMsg.buildNotifyMsg(datas);
        BalManager.notifyMQConsumer(msgs);
    }

    private void checkAndFillApp(DynamicObject[] datas) {
        List<DynamicObject> noAppDatas = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            if (StringUtils.isBlank(data.getString("app"))) {
                noAppDatas.add(data);
            }
        }
        // 没有应用ID的，自动补上应用ID
        if (!noAppDatas.isEmpty()) {
            // The rule table is queried only when at least one record lacks an app. A db key
            // absent from the map sets app to null.
            Map<String, String> allDBApps = getAllDBApps();
            for (DynamicObject data : noAppDatas) {
                data.set("app", allDBApps.get(data.getString("db")));
            }
            // Only the records just filled are saved, and this happens before the messages are
            // built from all records.
            SaveServiceHelper.save(noAppDatas.toArray(new DynamicObject[0]));
        }
    }

    private Map<String, String> getAllDBApps() {
        Set<String> billEntitys = new HashSet<>(128);
        try (DataSet datas = QueryServiceHelper.queryDataSet(
                "getAllDBApps",
                "bal_balanceupdaterule",
                "sourceentitynumber",
                null, null)) {
            // Blank entity numbers are dropped and the set removes duplicates, so each entity's
            // metadata is fetched once.
            for (Row row : datas) {
                String billName = row.getString("sourceentitynumber");
                if (StringUtils.isNotBlank(billName)) {
                    billEntitys.add(billName);
                }
            }
        }

        Map<String, String> appMaps = new HashMap<>(16);
        MainEntityType type = null;
        for (String bill : billEntitys) {
            type = getMainEntityType(bill);
            if (type != null) {
                // If several entities share a route key, whichever one the HashSet yields last
                // decides that key's app.
                appMaps.put(type.getDBRouteKey(), type.getAppId());
            }
        }
        return appMaps;
    }

    private MainEntityType getMainEntityType(String billEntity) {
        try {
            // Any Throwable, such as one from an unknown entity number, yields null, so that
            // entity is skipped instead of failing the notification.
            return MetadataServiceHelper.getDataEntityType(billEntity);
        } catch (Throwable e) {
            return null;
        }
    }
}
