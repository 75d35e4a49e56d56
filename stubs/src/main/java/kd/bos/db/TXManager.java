// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TXHandle;

/**
 * The transactions behind kd.bos.db.tx.TX: each thread has a stack of scopes. A new transaction
 * has a connection of its own (opened on first use) that commits, or rolls back when marked, at
 * its close; a joined scope shares the current one; a not-supported scope has none, so DB calls
 * in it run on auto-commit connections. Commit listeners fire when the transaction they were
 * added to ends.
 */
public final class TXManager {

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TXManager() {
    }

    public static TXHandle requiresNew() {
        return push(new Tx(), true);
    }

    public static TXHandle required() {
        Tx tx = current();
        return tx == null ? push(new Tx(), true) : push(tx, false);
    }

    public static TXHandle notSupported() {
        return push(null, false);
    }

    public static void addCommitListener(CommitListener listener) {
        Tx tx = current();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active to add a commit listener to.");
        }
        tx.listeners.add(listener);
    }

    /** The connection of the current transaction, or null when none is active. */
    static Connection connection() throws SQLException {
        Tx tx = current();
        return tx == null ? null : tx.connection();
    }

    private static Tx current() {
        Scope top = SCOPES.get().peek();
        return top == null ? null : top.tx;
    }

    private static TXHandle push(Tx tx, boolean owner) {
        Scope scope = new Scope(tx, owner);
        SCOPES.get().push(scope);
        return scope;
    }

    private static final class Tx {
        private Connection conn;
        private boolean rollback;
        private final List<CommitListener> listeners = new ArrayList<>();

        Connection connection() throws SQLException {
            if (conn == null) {
                Connection c = Database.open();
                c.setAutoCommit(false);
                conn = c;
            }
            return conn;
        }

        void end() {
            boolean rolledBack = rollback;
            RuntimeException failure = null;
            if (conn != null) {
                try {
                    if (rollback) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                } catch (SQLException e) {
                    rolledBack = true;
                    failure = DB.error(e);
                } finally {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        // closing rolls back whatever is left
                    }
                }
            }
            final boolean rb = rolledBack;
            List<CommitListener> ls = new ArrayList<>(listeners);
            for (CommitListener l : ls) {
                failure = call(failure, () -> {
                    if (rb) {
                        l.onRollbacked();
                    } else {
                        l.onCommitted();
                    }
                });
            }
            for (CommitListener l : ls) {
                failure = call(failure, () -> l.onEnded(rb));
            }
            if (failure != null) {
                throw failure;
            }
        }

        private static RuntimeException call(RuntimeException failure, Runnable r) {
            try {
                r.run();
            } catch (RuntimeException e) {
                return failure == null ? e : failure;
            }
            return failure;
        }
    }

    private static final class Scope implements TXHandle {
        private final Tx tx;
        private final boolean owner;
        private boolean closed;

        Scope(Tx tx, boolean owner) {
            this.tx = tx;
            this.owner = owner;
        }

        @Override
        public void markRollback() {
            if (tx != null) {
                tx.rollback = true;
            }
        }

        @Override
        public TXHandle setRollback(boolean rollback) {
            if (tx != null && (owner || rollback)) {
                tx.rollback = rollback;
            }
            return this;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Deque<Scope> stack = SCOPES.get();
            // Scopes opened inside this one and left open end with it.
            while (!stack.isEmpty() && stack.peek() != this && stack.contains(this)) {
                stack.peek().close();
            }
            stack.remove(this);
            if (owner) {
                tx.end();
            }
        }
    }
}
