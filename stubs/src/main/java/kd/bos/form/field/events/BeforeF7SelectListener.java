// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.field.events;

/**
 * Told before the pick list of a base data field opens.
 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
