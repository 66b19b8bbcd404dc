/*
 * Sends one message through MessageHelper.sendMessage and checks the summary map it returns
 * (count, titles and receivers). It also checks that the message centre service obtained from
 * ServiceFactory recorded that same message object.
 */
package kd.isc.kem.core.datasource.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.ServiceFactory;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.isc.kem.common.model.KemMessageInfo;

class MessageHelperTest {

    @Test
    void sendMessageGoesToTheMessageCentre() {
        KemMessageInfo message = new KemMessageInfo();
        message.setTitle("subscription failed");
        message.setUserIds(Arrays.asList(7L, 8L));
        Map<String, Object> answer = MessageHelper.sendMessage(message);
        assertEquals(1, answer.get("count"));
        assertEquals(Collections.singletonList("subscription failed"), answer.get("titles"));
        assertEquals(Arrays.asList(7L, 8L), answer.get("receivers"));
        // The cast relies on ServiceFactory returning a MessageCenterService here, whose
        // getSentMessages list holds what was sent.
        MessageCenterService centre = (MessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
        assertTrue(centre.getSentMessages().contains(message));
    }
}
