// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

/**
 * A combo box field.
 */
public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> comboItems) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
