// Stand-in for Firebase's RemoteMessage: a push as the push host hands it over.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final String messageId;
    private final String from;
    private final int priority;
    private final String collapseKey;

    public RemoteMessage(Map<String, String> data, String messageId, String from, int priority, String collapseKey) {
        this.data = data;
        this.messageId = messageId;
        this.from = from;
        this.priority = priority;
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }

    public int getPriority() {
        return priority;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
