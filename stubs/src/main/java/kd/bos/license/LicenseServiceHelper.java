// Stand-in for the host's licence service: a licence server that always refuses, so no gray function is ever granted (no key or setting changes that).
package kd.bos.license;

public class LicenseServiceHelper {

    /** Always false: the licence server refuses every gray function. */
    public static boolean checkGrayFunction(String functionCode) {
        return false;
    }
}
