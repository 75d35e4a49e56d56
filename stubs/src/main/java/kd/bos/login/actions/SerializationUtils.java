// Stand-in of the platform: only what the balance module calls.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/**
 * Turns objects to and from JSON text.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
