/*
 * Stand-in for a remote push service SDK (a push service, not rebuilt): a clicked
 * message; its custom content is the JSON string the push carried.
 */
package push.service;

public class PushClickedResult {
    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;

    PushClickedResult(long msgId, String title, String content, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }
}
