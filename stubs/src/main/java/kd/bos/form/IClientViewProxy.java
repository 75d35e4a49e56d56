// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * Actions queued for the client of a view.
 */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void removeAction(String actionName);
}
