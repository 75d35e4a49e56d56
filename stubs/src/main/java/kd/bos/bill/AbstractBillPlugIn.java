// Stand-in of the platform: only what the balance module calls.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill form plugins; listens to the form's main toolbar ("tbmain").
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
