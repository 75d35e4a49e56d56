// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * How a form opens.
 */
public enum ShowType {
    MainNewTabPage,
    Modal
}
