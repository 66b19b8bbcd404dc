package kd.isc.kem.common.util;

import kd.bos.license.LicenseServiceHelper;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

public final class KemLicenseUtil {

    /** Source type of subscriptions created from a PBC flow: the licensed, gray feature. */
    private static final String SRC_SUB_TYPE_PBC = "2";

    private static final String GRAY_FUNCTION_PBC = "kem_pbc";

    private KemLicenseUtil() {
    }

    /**
     * Asks the host's licence service when the subscription comes from a PBC flow, and throws a
     * KemException (CommonError) when the licence refuses. Other source types are not gray.
     */
    public static void checkGrayLicense(String srcSubType) {
        if (SRC_SUB_TYPE_PBC.equals(srcSubType) && !LicenseServiceHelper.checkGrayFunction(GRAY_FUNCTION_PBC)) {
            throw new KemException(KemCommonError.CommonError,
                    "No licence for PBC flow subscriptions (gray function " + GRAY_FUNCTION_PBC + ").");
        }
    }
}
