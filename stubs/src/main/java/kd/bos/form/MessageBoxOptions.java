// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * Buttons of a message box.
 */
public enum MessageBoxOptions {
    OKCancel
}
