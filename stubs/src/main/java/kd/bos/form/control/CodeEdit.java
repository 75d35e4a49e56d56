// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * A text editor control.
 */
public class CodeEdit extends Control {
    public void setText(String text) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
