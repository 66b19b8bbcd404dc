// Stand-in for the host platform's ISV (developer) information; the ISV id comes from the setting kd.isvId.
package kd.bos.servicehelper;

public class ISVServiceHelper {

    /** The current ISV; its id is the system property kd.isvId, default "kd". */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isvId", "kd"));
    }

    public static class ISVInfo {

        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
