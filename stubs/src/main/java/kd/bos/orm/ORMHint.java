// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm;

/**
 * How an {@link ORM} builds its queries.
 */
public class ORMHint {

    /** The join used for a reference or entry path. */
    public enum JoinHint {
        DEFAULT,
        INNER
    }

    /** Chooses the join for a property path of the query. */
    @FunctionalInterface
    public interface JoinHinter {
        JoinHint getJoinHint(String path);
    }

    private JoinHinter joinHinter;

    public void setJoinHinter(JoinHinter joinHinter) {
        this.joinHinter = joinHinter;
    }

    /** The join for a reference or entry path; left joins unless the hinter says otherwise. */
    JoinHint getJoinHint(String path) {
        JoinHint joinHint = joinHinter == null ? null : joinHinter.getJoinHint(path);
        return joinHint == null ? JoinHint.DEFAULT : joinHint;
    }
}
