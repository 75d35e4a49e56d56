// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * A field that references base data, picked from a list (F7).
 */
public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
