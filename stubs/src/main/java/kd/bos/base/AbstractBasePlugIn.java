// Stand-in of the platform: only what the balance module calls.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of base data form plugins.
 */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
