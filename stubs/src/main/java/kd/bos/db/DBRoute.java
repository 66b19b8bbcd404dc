// Stand-in for the host platform's database route; every route goes to the one stand-in database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
