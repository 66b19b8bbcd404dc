// Stand-in for the host platform's service factory: hands out the host services the stand-ins provide.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.service.MessageCenterService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IMessageCenterService.class, new MessageCenterService());
    }

    /** The service registered for the interface; throws KDException when there is none. */
    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDException(new ErrorCode("bos.serviceNotFound", "No host service for {0}."), type.getName());
        }
        return service;
    }
}
