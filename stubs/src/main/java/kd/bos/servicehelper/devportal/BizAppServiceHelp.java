// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.devportal;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.host.AppConfig;

/**
 * The business apps of the developer portal: the apps the configuration hosts and the apps
 * deployed into the platform's app registry (t_meta_bizapp: FID, FNUMBER). An app belongs to the
 * cloud its configuration names, else to the first configured cloud.
 */
public class BizAppServiceHelp {
    private static final String APP_TABLE = "t_meta_bizapp";

    private BizAppServiceHelp() {
    }

    /** Each app with id, number, name and bizcloud (the cloud's id). */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectType type = new DynamicObjectType("bos_devportal_bizapp");
        type.registerPrimaryKey(new DynamicSimpleProperty("id", String.class));
        for (String name : new String[] {"number", "name", "bizcloud"}) {
            type.registerProperty(new DynamicSimpleProperty(name, String.class));
        }
        DynamicObjectCollection apps = new DynamicObjectCollection(type);
        for (Map.Entry<String, String> app : registeredApps().entrySet()) {
            JSONObject config = AppConfig.app(app.getKey());
            JSONObject cloud = config == null ? null : config.getJSONObject("cloud");
            if (cloud == null) {
                cloud = AppConfig.clouds().isEmpty() ? null : AppConfig.clouds().get(0);
            }
            DynamicObject obj = apps.addNew();
            obj.set("id", app.getKey());
            obj.set("number", app.getValue());
            obj.set("name", config == null || config.getString("name") == null ? app.getValue() : config.getString("name"));
            obj.set("bizcloud", cloud == null ? null : cloud.getString("id"));
        }
        return apps;
    }

    /**
     * The id of the app with the number, or null when there is none.
     */
    public static String getAppIdByAppNumber(String appNumber) {
        for (Map.Entry<String, String> app : registeredApps().entrySet()) {
            if (app.getValue().equals(appNumber)) {
                return app.getKey();
            }
        }
        return null;
    }

    /** App id to app number: the configured apps (number = id), then the deployed ones. */
    private static Map<String, String> registeredApps() {
        Map<String, String> apps = new LinkedHashMap<>();
        for (JSONObject app : AppConfig.apps()) {
            apps.put(app.getString("id"), app.getString("id"));
        }
        if (DB.exitsTable(DBRoute.meta, APP_TABLE)) {
            DB.query(DBRoute.meta, "SELECT FID, FNUMBER FROM " + APP_TABLE + " ORDER BY FID", new SqlParameter[0],
                (ResultSet rs) -> {
                    while (rs.next()) {
                        String number = rs.getString(2);
                        apps.put(rs.getString(1), number == null ? rs.getString(1) : number);
                    }
                    return null;
                });
        }
        return apps;
    }
}
