// Stand-in of the platform: only what the balance module calls.
package kd.bos.bill;

/**
 * Status a form is opened in.
 */
public enum OperationStatus {
    EDIT
}
