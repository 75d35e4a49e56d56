// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One option of a combo box.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
