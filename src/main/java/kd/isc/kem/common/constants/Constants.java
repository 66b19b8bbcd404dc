package kd.isc.kem.common.constants;

import kd.bos.db.DBRoute;

public final class Constants {

    private Constants() {
    }

    public static final class KemDBRoute {

        /** Route of the log and statistics tables. */
        public static final DBRoute DB_ISCB_ROUTE = new DBRoute("iscb");

        private KemDBRoute() {
        }
    }

    public static final class Meta {

        private Meta() {
        }

        public static final class KemTriggerLog {

            private KemTriggerLog() {
            }

            /** Trigger log status: S = success, F = fail, I = ignored (nothing subscribed). */
            public enum Status {
                S, F, I
            }
        }
    }
}
