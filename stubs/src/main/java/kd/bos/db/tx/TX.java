// Stand-in of the platform: only what the balance module calls.
package kd.bos.db.tx;

import kd.bos.db.TXManager;

/**
 * Transaction scopes (see kd.bos.db.TXManager): requiresNew opens a transaction of its own,
 * required joins the current one or opens one, notSupported runs outside any.
 */
public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return TXManager.requiresNew();
    }

    public static TXHandle requiresNew(String name) {
        return TXManager.requiresNew();
    }

    public static TXHandle required() {
        return TXManager.required();
    }

    public static TXHandle notSupported(String name) {
        return TXManager.notSupported();
    }

    /** The listener fires when the current transaction ends. */
    public static void addCommitListener(CommitListener listener) {
        TXManager.addCommitListener(listener);
    }
}
