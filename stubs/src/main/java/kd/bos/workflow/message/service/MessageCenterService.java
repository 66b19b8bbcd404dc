// Stand-in for the host's message centre: it records the messages it is sent and answers from them.
package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MessageInfo;

public class MessageCenterService implements IMessageCenterService {

    private final List<MessageInfo> sent = new ArrayList<>();

    /**
     * Records the messages and answers {"count": number of messages, "titles": their titles,
     * "receivers": the distinct user ids in order of first appearance}.
     */
    @Override
    public Map<String, Object> batchSendMessages(List<? extends MessageInfo> messages) {
        List<String> titles = new ArrayList<>();
        Set<Long> receivers = new LinkedHashSet<>();
        for (MessageInfo message : messages) {
            titles.add(message.getTitle());
            if (message.getUserIds() != null) {
                receivers.addAll(message.getUserIds());
            }
        }
        synchronized (sent) {
            sent.addAll(messages);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("count", messages.size());
        answer.put("titles", titles);
        answer.put("receivers", new ArrayList<>(receivers));
        return answer;
    }

    /** A copy of every message sent so far. */
    public List<MessageInfo> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
