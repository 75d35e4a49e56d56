// Stand-in of the platform: only what the balance module calls.
package kd.bos.bill;

/**
 * Status a bill form shows its data in.
 */
public enum BillOperationStatus {
    VIEW(2);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
