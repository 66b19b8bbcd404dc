// Stand-in for the host workflow's message-centre service interface.
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

public interface IMessageCenterService {

    Map<String, Object> batchSendMessages(List<? extends MessageInfo> messages);
}
