package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

/**
 * Reads the cloud user id recorded in the event store's snapshot, which can differ from the live
 * session's id.
 */
private suspend fun CalendarEventStore.loadSnapshotCloudUserId(): String? = snapshot().cloudUserId
