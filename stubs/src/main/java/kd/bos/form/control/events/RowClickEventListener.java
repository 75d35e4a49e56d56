// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control.events;

/**
 * Marks a plugin that listens to row clicks of a grid.
 */
public interface RowClickEventListener {
}
