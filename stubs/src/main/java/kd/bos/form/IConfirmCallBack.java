// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Receives the answer to a confirmation message.
 */
public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
