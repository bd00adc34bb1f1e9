package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEventStore

/**
 * Function object that runs synchronizeImportedEvents, which receives the pending flag state.
 */
private class SyncImportedEventsAction(
    private val store: CalendarEventStore,
    private val syncPendingState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        synchronizeImportedEvents(store, syncPendingState)
    }
}
