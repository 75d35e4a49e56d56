// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Cached metadata of entities, read from the metadata files (see {@link MetadataLoader}).
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The type of an entity; throws for an unknown number. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataLoader.get(entityNumber);
    }

    /** The metadata file of an entity as read (its operations, plugins, balance section...). */
    public static JSONObject getMetadata(String entityNumber) {
        return MetadataLoader.get(entityNumber).getMetadata();
    }

    /**
     * Loads the module's metadata files from the classpath and creates their tables; done once,
     * and done anyway on the first use of any entity.
     */
    public static void loadAll() {
        MetadataLoader.ensureLoaded();
    }

    /** Registers the metadata files (*.json) of a folder and creates their tables. */
    public static void registerFolder(Path folder) {
        MetadataLoader.registerFolder(folder);
    }

    /** The operations of an entity, each a map with "key", "type" and "name" (a map per language). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        JSONArray operations = getMetadata(entityNumber).getJSONArray("operations");
        List<Map<String, Object>> result = new ArrayList<>();
        if (operations == null) {
            return result;
        }
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            Map<String, Object> item = new HashMap<>(4);
            item.put("key", operation.getString("key"));
            item.put("type", operation.getString("type"));
            item.put("name", new HashMap<>(new LocaleString(operation.getString("name"))));
            result.add(item);
        }
        return result;
    }
}
