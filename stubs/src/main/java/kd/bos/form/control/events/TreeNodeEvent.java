// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A node of a tree was clicked.
 */
public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
