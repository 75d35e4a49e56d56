// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.IBillEntityType;

/**
 * The type of a bill entity.
 */
public class BillEntityType extends MainEntityType implements IBillEntityType {

    @Override
    public String getBillNo() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
