// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

/**
 * An entity type that is a bill: it has a bill number field.
 */
public interface IBillEntityType {

    String getBillNo();
}
