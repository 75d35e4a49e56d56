// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * A control of a form, known by its key.
 */
public class Control {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
