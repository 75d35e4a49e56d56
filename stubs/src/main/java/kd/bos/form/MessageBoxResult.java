// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * Button the user pressed to close a message box.
 */
public enum MessageBoxResult {
    Cancel(2),
    Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
