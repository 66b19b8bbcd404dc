// Stand-in for the host workflow's message bean: title, content and receiving user ids.
package kd.bos.workflow.message.api;

import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private List<Long> userIds;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
