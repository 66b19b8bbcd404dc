/*
 * Holds the main-thread limit as a static setting, loaded once when the class initializes and
 * reloaded from the system property whenever the observed configuration key changes.
 */
package kd.isc.kem.core.config;

import kd.bos.util.ConfigurationUtil;
import kd.isc.kem.common.util.DataUtil;

public class ConfigMgr {
    public static int MAX_MAIN_THREAD = 2;

    static {
        initMcConfigListener();
        reloadKemConfig();
    }

    private static void initMcConfigListener() {
        ConfigurationUtil.observeChange("kem.Thread.MaxMainThread", (k, v) -> {
            reloadKemConfig();
        });
    }

    private static void reloadKemConfig() {
        String maxMainThreadStr = System.getProperty("kem.Thread.MaxMainThread", String.valueOf(2));
        if (DataUtil.isLong(maxMainThreadStr)) {
            int maxMainThread = DataUtil.i(maxMainThreadStr);
            // Only values from 2 to 200 are accepted; for example "1", "500" or a non-numeric
            // string leaves the previous value (initially 2) in place.
            if (maxMainThread > 1 && maxMainThread <= 200) {
                ConfigMgr.MAX_MAIN_THREAD = maxMainThread;
            }
        }

    }
}
