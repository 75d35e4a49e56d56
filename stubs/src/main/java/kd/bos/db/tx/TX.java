// Stand-in of the platform: only what the balance module calls.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static TXHandle requiresNew(String name) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static TXHandle required() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static TXHandle notSupported(String name) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static void addCommitListener(CommitListener listener) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
