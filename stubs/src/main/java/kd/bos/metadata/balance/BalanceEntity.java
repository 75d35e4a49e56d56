// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The root element of a balance model's metadata.
 */
public class BalanceEntity extends Entity {

    public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata metadata) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
