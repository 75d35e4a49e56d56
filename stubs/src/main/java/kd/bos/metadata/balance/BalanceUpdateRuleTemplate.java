// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataBinder;

/**
 * Creates blank update rules and turns update rules to and from JSON.
 */
public class BalanceUpdateRuleTemplate {

    public BalanceUpdateRuleMetadata CreateBlankRule() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public String serializeToJSONString(AbstractMetadata metadata, MetadataBinder binder) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public AbstractMetadata deserializeFromJSONString(String json, MetadataBinder binder) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
