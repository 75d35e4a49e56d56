// Stand-in of the platform: only what the balance module calls.
package kd.bos.context;

/**
 * The context of the request a thread is working for: the account and the signed-in user.
 * Each thread has its own current context.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String userId;

    /**
     * The current thread's context, or null when the thread has none.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * The current thread's context; an empty one is made current first when the thread has none.
     */
    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /**
     * Makes the given context the current thread's one; null leaves the thread without one.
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
}
