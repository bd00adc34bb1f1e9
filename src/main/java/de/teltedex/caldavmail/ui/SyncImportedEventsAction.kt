package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

/**
 * Function object that runs synchronizeImportedEvents, which receives the pending flag state.
 */
internal class SyncImportedEventsAction(
    private val store: CalendarEventStore,
    private val syncPendingState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        synchronizeImportedEvents(store, syncPendingState)
    }
}

/** Sends the store's imported events to the MOrga cloud; the pending flag is cleared once that returned. */
internal suspend fun synchronizeImportedEvents(store: CalendarEventStore, syncPending: MutableState<Boolean>) {
    defaultMorgaCloudController().synchronizeCalendarEvents(store)
    syncPending.value = false
}
