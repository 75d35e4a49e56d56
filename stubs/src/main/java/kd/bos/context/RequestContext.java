// Stand-in of the platform: only what the balance module calls.
package kd.bos.context;

/**
 * The context of the request a thread is working for: the account and the signed-in user.
 * Each thread has its own current context. Sign-in is not rebuilt: a thread without a context
 * works for the default user of the default account (system properties "kd.user.id", default
 * "1", and "kd.account.id", default "100001"), who is an administrator.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String userId;
    private boolean admin;

    /**
     * The current thread's context; the default one is made current first when the thread has
     * none.
     */
    public static RequestContext get() {
        return getOrCreate();
    }

    /**
     * The current thread's context; the default one is made current first when the thread has
     * none.
     */
    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            ctx.setAccountId(System.getProperty("kd.account.id", "100001"));
            ctx.setUserId(System.getProperty("kd.user.id", "1"));
            ctx.setAdmin(true);
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /**
     * Makes the given context the current thread's one; null leaves the thread with the default.
     */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The signed-in user's id as a number; 0 when no user is set.
     */
    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    /**
     * Whether the signed-in user is an administrator (read by the permission service).
     */
    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
