// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A form is about to close; a listener may cancel it.
 */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final boolean checkDataChange;
    private boolean cancel;

    public BeforeClosedEvent(Object source, boolean checkDataChange) {
        super(source);
        this.checkDataChange = checkDataChange;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
