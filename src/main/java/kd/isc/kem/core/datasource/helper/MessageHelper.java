/*
 * Sends one message through the platform message center service by wrapping it in a single-element
 * list for the batch send call, and returns that call's result map unchanged.
 */
package kd.isc.kem.core.datasource.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.service.ServiceFactory;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.isc.kem.common.model.KemMessageInfo;

public class MessageHelper {

    public static Map<String, Object> sendMessage(KemMessageInfo message) {
        IMessageCenterService dispatchService = (IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
        return dispatchService.batchSendMessages(Collections.singletonList(message));
    }
}
