/*
 * Pairs the set of live message UIDs with loaded contents keyed by string.
 */
package de.teltedex.caldavmail.domain

data class MessageCacheSyncResult(
    val liveMessageUids: Set<String>,
    val loadedMessages: Map<String, LoadedMessageContent>,
)
