// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the editors of a custom operation's parameter: shows the stored parameter and returns the
 * edited one.
 */
public abstract class CustOpParameterPlugin extends AbstractFormPlugin {
    protected void showParameter(CustOperationParameter operationParameter) {
    }

    protected void returnParameter(CustOperationParameter operationParameter) {
    }

    /**
     * The fields of the form the operation belongs to.
     */
    public Object getFormContext() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
