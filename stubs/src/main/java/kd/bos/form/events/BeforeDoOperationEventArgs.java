// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * An operation of a form is about to run; the source is the operation.
 */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
