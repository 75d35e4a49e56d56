// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("sys.meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
