// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * A text editor control; keeps the text it shows.
 */
public class CodeEdit extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
