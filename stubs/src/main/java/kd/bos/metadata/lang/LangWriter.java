// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.dao.MetadataBinder;

/**
 * Writes translated texts back into a metadata. The items map a text's key (as the metadata's
 * locale items name it) to its texts by language.
 */
public class LangWriter {

    private final MetadataBinder binder;
    private final AbstractMetadata metadata;
    private final List<Map<String, Map<String, Object>>> localeItems;

    public LangWriter(MetadataBinder binder, AbstractMetadata metadata,
            List<Map<String, Map<String, Object>>> localeItems) {
        this.binder = binder;
        this.metadata = metadata;
        this.localeItems = localeItems;
    }

    /**
     * Sets the given languages' texts of every item the metadata has; items or languages without
     * a text leave the metadata as it is.
     */
    public void setLoaceValue(List<String> langs) {
        Map<String, ILocaleValue<?>> texts = texts();
        for (Map<String, Map<String, Object>> item : localeItems) {
            for (Map.Entry<String, Map<String, Object>> entry : item.entrySet()) {
                ILocaleValue<?> target = texts.get(entry.getKey());
                if (!(target instanceof LocaleString) || entry.getValue() == null) {
                    continue;
                }
                for (String lang : langs) {
                    Object text = entry.getValue().get(lang);
                    if (text != null && !text.toString().isEmpty()) {
                        ((LocaleString) target).put(lang, text.toString());
                    }
                }
            }
        }
    }

    /**
     * Fills each text still empty in the target language from the source language.
     */
    public void setNullLoaceValue(String targetLang, String sourceLang) {
        for (ILocaleValue<?> value : texts().values()) {
            if (value instanceof LocaleString) {
                LocaleString text = (LocaleString) value;
                String target = text.get(targetLang);
                String source = text.get(sourceLang);
                if ((target == null || target.isEmpty()) && source != null && !source.isEmpty()) {
                    text.put(targetLang, source);
                }
            }
        }
    }

    private Map<String, ILocaleValue<?>> texts() {
        if (!(metadata instanceof BalanceUpdateRuleMetadata)) {
            throw new IllegalArgumentException("no translatable texts in model type " + metadata.getModelType());
        }
        if (binder != null && !metadata.getModelType().equals(binder.getModelType())) {
            throw new IllegalArgumentException("binder of " + binder.getModelType() + " used for "
                    + metadata.getModelType());
        }
        Map<String, ILocaleValue<?>> texts = new HashMap<>();
        for (Map<String, ILocaleValue<?>> items : ((BalanceUpdateRuleMetadata) metadata).getLocaleItems()) {
            texts.putAll(items);
        }
        return texts;
    }
}
