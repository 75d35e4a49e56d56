// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.AppConfig;

/**
 * The business clouds of the developer portal: the clouds the apps' configuration names
 * ("cloud": id, number, name).
 */
public class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    /** Each cloud with id, number and name. */
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectType type = new DynamicObjectType("bos_devportal_bizcloud");
        type.registerPrimaryKey(new DynamicSimpleProperty("id", String.class));
        type.registerProperty(new DynamicSimpleProperty("number", String.class));
        type.registerProperty(new DynamicSimpleProperty("name", String.class));
        DynamicObjectCollection clouds = new DynamicObjectCollection(type);
        for (JSONObject cloud : AppConfig.clouds()) {
            DynamicObject obj = clouds.addNew();
            obj.set("id", cloud.getString("id"));
            obj.set("number", cloud.getString("number"));
            obj.set("name", cloud.getString("name"));
        }
        return clouds;
    }
}
