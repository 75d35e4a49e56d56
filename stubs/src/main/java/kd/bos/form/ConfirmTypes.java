// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * Kind of a confirmation message.
 */
public enum ConfirmTypes {
    Save
}
