/*
 * Pairs a set of live UID strings with loaded message contents keyed by string.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Map;
import java.util.Set;

public final class MessageBatchResult {
    private final Set<String> liveUids;
    private final Map<String, MessageContent> loadedMessages;

    /**
     * Set.copyOf and Map.copyOf take unmodifiable snapshots and throw NullPointerException on a
     * null collection, element, key or value.
     */
    public MessageBatchResult(Set<String> liveUids, Map<String, MessageContent> loadedMessages) {
        this.liveUids = Set.copyOf(liveUids);
        this.loadedMessages = Map.copyOf(loadedMessages);
    }

    public Set<String> getLiveUids() {
        return liveUids;
    }

    public Map<String, MessageContent> getLoadedMessages() {
        return loadedMessages;
    }
}
