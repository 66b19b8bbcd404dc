package kd.isc.kem.common.util;

import kd.bos.context.RequestContext;

public final class RequestContextUtil {

    private RequestContextUtil() {
    }

    /**
     * The request id of the context: its trace id; null for no context.
     */
    public static String getRequestId(RequestContext context) {
        return context == null ? null : context.getTraceId();
    }
}
