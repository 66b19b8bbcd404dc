package kd.isc.kem.common.util;

/**
 * Settings of the module, read from Java system properties.
 */
public final class ConfigHelper {

    private static final int DEFAULT_MAX_BODY_SIZE = 1048576;

    private ConfigHelper() {
    }

    public static String getSystemParam(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Body size limit in bytes: setting kem.maxBodySize, default 1 MiB (also when not a number).
     */
    public static int getKemMaxBodySize() {
        return Integer.getInteger("kem.maxBodySize", DEFAULT_MAX_BODY_SIZE);
    }
}
