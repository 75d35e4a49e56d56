// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A text per language code. The stand-in runs in one language, {@link #CURRENT_LANG}.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    static final String CURRENT_LANG = "zh_CN";

    public LocaleString(String value) {
        put(CURRENT_LANG, value);
    }

    public LocaleString() {
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString result = new LocaleString();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT_LANG);
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }
}
