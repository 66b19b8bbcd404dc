package kd.isc.kem.common.constants;

import kd.bos.db.DBRoute;

public final class ConfigConstant {

    /** Route of the module's own tables (queue, workers, subscriptions). */
    public static final DBRoute DB_ROUTE = new DBRoute("kem");

    private ConfigConstant() {
    }
}
