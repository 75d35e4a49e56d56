// Stand-in of the platform: only what the balance module calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill form plugins.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
