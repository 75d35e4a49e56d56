// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.IBillEntityType;

/**
 * The type of a bill entity.
 */
public class BillEntityType extends MainEntityType implements IBillEntityType {

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
