// Stand-in for the integration platform's common utilities.
package kd.isc.iscb.platform.core.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class CommonUtil {

    private static final ErrorCode OPERATION_FAILED = new ErrorCode("iscb.operationFailed", "{0}");

    /** Throws KDException with the result's message when the operation did not succeed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDException(OPERATION_FAILED, result.getMessage());
        }
    }
}
