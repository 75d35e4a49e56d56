// Stand-in of the platform: only what the balance module calls.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The apps' own configuration, read from the class path: app/&lt;appId&gt;.json for each app id
 * the system property "kd.apps" lists (comma separated; default "bal"). Keys:
 * "id", "name", "cloud" (id, number, name), "services" (service name to factory class), "queues" (name, consumer class),
 * "schedules" (id, task class, params), "upgrades" (class, dbKey, sqlFile) and "webApis"
 * (number, class).
 */
public final class AppConfig {
    private static volatile List<JSONObject> apps;

    private AppConfig() {
    }

    /** The configuration of every hosted app. */
    public static List<JSONObject> apps() {
        List<JSONObject> loaded = apps;
        if (loaded == null) {
            synchronized (AppConfig.class) {
                if (apps == null) {
                    apps = load();
                }
                loaded = apps;
            }
        }
        return loaded;
    }

    private static List<JSONObject> load() {
        List<JSONObject> list = new ArrayList<>();
        for (String appId : System.getProperty("kd.apps", "bal").split(",")) {
            String path = "app/" + appId.trim() + ".json";
            try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalStateException("app configuration not found on the class path: " + path);
                }
                list.add(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /** The entries of one list key of every app, in app order. */
    static List<JSONObject> entries(String key) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject app : apps()) {
            JSONArray items = app.getJSONArray(key);
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    list.add(items.getJSONObject(i));
                }
            }
        }
        return list;
    }

    /** The entry of the list key whose idKey value is id, or null. */
    static JSONObject entry(String key, String idKey, String id) {
        for (JSONObject item : entries(key)) {
            if (id.equals(item.getString(idKey))) {
                return item;
            }
        }
        return null;
    }

    /**
     * The consumer class registered for the queue, or null when no app registers one.
     */
    public static String consumerOf(String queue) {
        JSONObject item = entry("queues", "name", queue);
        return item == null ? null : item.getString("consumer");
    }

    /**
     * The factory class that resolves the service name, or null when no app offers the service.
     */
    public static String serviceFactoryOf(String serviceName) {
        for (JSONObject app : apps()) {
            JSONObject services = app.getJSONObject("services");
            if (services != null && services.containsKey(serviceName)) {
                return services.getString(serviceName);
            }
        }
        return null;
    }

    /** The configuration of the app, or null when the app is not hosted here. */
    public static JSONObject app(String appId) {
        for (JSONObject app : apps()) {
            if (appId != null && appId.equals(app.getString("id"))) {
                return app;
            }
        }
        return null;
    }

    /** The clouds the apps belong to ("cloud": id, number, name), each once, in app order. */
    public static List<JSONObject> clouds() {
        List<JSONObject> clouds = new ArrayList<>();
        for (JSONObject app : apps()) {
            JSONObject cloud = app.getJSONObject("cloud");
            if (cloud != null && clouds.stream().noneMatch(c -> c.getString("id").equals(cloud.getString("id")))) {
                clouds.add(cloud);
            }
        }
        return clouds;
    }

    /**
     * The display name of the app, or null when no configuration names it.
     */
    public static String appName(String appId) {
        JSONObject app = app(appId);
        return app == null ? null : app.getString("name");
    }

    /**
     * A new object of a class the configuration or a metadata file names, made with its
     * no-argument constructor.
     */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
