/*
 * Suspends until store.changes emits a value unlike revision and returns that value.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

import kotlinx.coroutines.flow.first

internal suspend fun awaitRevisionChange(
    store: CalendarEventStore,
    revision: Long,
): Long = store.changes.first { it != revision }
