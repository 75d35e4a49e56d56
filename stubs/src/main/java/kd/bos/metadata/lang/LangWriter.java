// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.lang;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataBinder;

/**
 * Writes translated texts back into a metadata.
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

    public void setLoaceValue(List<String> langs) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public void setNullLoaceValue(String targetLang, String sourceLang) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
