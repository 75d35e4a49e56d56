// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A child form has closed; carries the action id of its close callback and the data it returned.
 */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
