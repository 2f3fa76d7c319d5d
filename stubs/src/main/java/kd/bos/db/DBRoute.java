/* Stand-in for the host platform's database route: names a logical database; every route reaches the current account's H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
