// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.operate;

/**
 * An operation whose effect stays on the form side.
 */
public abstract class FormOperate extends AbstractOperate {
}
