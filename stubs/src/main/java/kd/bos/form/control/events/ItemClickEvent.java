// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * An item of a toolbar was clicked.
 */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
