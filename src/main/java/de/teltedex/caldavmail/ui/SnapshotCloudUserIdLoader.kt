/*
 * Reads the cloud user id from the store's current snapshot, which can be null.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

internal class SnapshotCloudUserIdLoader(
    private val store: CalendarEventStore,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        store.snapshot().cloudUserId
}
