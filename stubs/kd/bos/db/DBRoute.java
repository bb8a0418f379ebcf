// Stand-in for the host platform (kd.bos): a database route name (one store serves all routes).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
