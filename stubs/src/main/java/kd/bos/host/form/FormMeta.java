// Stand-in of the platform: only what the balance module calls.
package kd.bos.host.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * Reads what a page needs from its metadata file: plugins, operations, controls and combo fields.
 */
final class FormMeta {

    private FormMeta() {
    }

    static JSONObject get(String number) {
        return EntityMetadataCache.getMetadata(number);
    }

    /** The operation of the key the file declares, or null. */
    static JSONObject operation(JSONObject meta, String key) {
        JSONArray operations = meta.getJSONArray("operations");
        if (operations != null) {
            for (int i = 0; i < operations.size(); i++) {
                if (key.equals(operations.getJSONObject(i).getString("key"))) {
                    return operations.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The field of the key, in the header or in an entry, or null. */
    static JSONObject field(JSONObject meta, String key) {
        JSONObject found = field(meta.getJSONArray("fields"), key);
        JSONArray entries = meta.getJSONArray("entries");
        for (int i = 0; found == null && entries != null && i < entries.size(); i++) {
            found = field(entries.getJSONObject(i).getJSONArray("fields"), key);
        }
        return found;
    }

    private static JSONObject field(JSONArray fields, String key) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (key.equalsIgnoreCase(fields.getJSONObject(i).getString("key"))) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }

    static boolean isCombo(JSONObject meta, String key) {
        JSONObject field = field(meta, key);
        return field != null && ("combo".equals(field.getString("type")) || "mulcombo".equals(field.getString("type")));
    }
}
