// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import kd.bos.db.DB;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataBinder;

/**
 * Creates blank update rules and turns update rules to and from JSON (the bean properties of the
 * metadata and its rule element; the binder is not needed for this one model type).
 */
public class BalanceUpdateRuleTemplate {

    /**
     * A new rule with a fresh id that is also its number, enabled (system status "0", custom
     * status "1"), updating by the whole key ("0").
     */
    public BalanceUpdateRuleMetadata CreateBlankRule() {
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleMetadata();
        String id = String.valueOf(DB.genGlobalLongId());
        meta.setId(id);
        meta.setNumber(id);
        meta.setDevType("0");
        meta.setCreateDate(new java.util.Date());
        BalanceUpdateRuleElement element = meta.getRuleElement();
        element.setId(id);
        element.setNumber(id);
        element.setSysStatus("0");
        element.setCustStatus("1");
        element.setUpdateType("0");
        element.setName(meta.getName());
        return meta;
    }

    public String serializeToJSONString(AbstractMetadata metadata, MetadataBinder binder) {
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getExcludes().add("modelType");
        filter.getExcludes().add("localeItems");
        return JSON.toJSONString(metadata, filter, SerializerFeature.DisableCircularReferenceDetect);
    }

    public AbstractMetadata deserializeFromJSONString(String json, MetadataBinder binder) {
        BalanceUpdateRuleMetadata meta = JSON.parseObject(json, BalanceUpdateRuleMetadata.class);
        meta.shareName();
        return meta;
    }
}
