// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control.events;

/**
 * An item of a toolbar is about to be handled; a listener may cancel it.
 */
public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
