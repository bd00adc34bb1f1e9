/*
 * Suspends until the store's changes flow emits a revision other than the given one, then returns
 * it.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

import kotlinx.coroutines.flow.first

internal suspend fun awaitLoadedRevisionChange(
    store: CalendarEventStore,
    revision: Long,
): Long = store.changes.first { it != revision }
