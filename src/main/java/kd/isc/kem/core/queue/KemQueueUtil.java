package kd.isc.kem.core.queue;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.util.NetAddressUtils;

public class KemQueueUtil {

    private KemQueueUtil() {
    }

    /**
     * This node group's queue tag (setting kem.queue.tag).
     */
    public static String getHostTag() {
        return System.getProperty("kem.queue.tag", "default");
    }

    /**
     * "workerId:ip", the form KemDbQueueSaver.setRunning writes as the delivery host.
     */
    public static String getHostName(long workerId) {
        return ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();
    }

    /**
     * Wraps a task so that it runs in a fresh request context of the submitting thread's account
     * and tenant; pool threads then keep no user from an earlier task.
     */
    static Runnable inAccountOfCaller(Runnable task) {
        RequestContext caller = RequestContext.get();
        String accountId = caller.getAccountId();
        String tenantId = caller.getTenantId();
        return () -> {
            RequestContext rc = RequestContext.create();
            rc.setAccountId(accountId);
            rc.setTenantId(tenantId);
            task.run();
        };
    }
}
