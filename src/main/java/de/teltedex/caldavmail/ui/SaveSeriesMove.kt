/*
 * Queues a series move of an event to a calendar in the same account, then clears the draft, bumps
 * the mutation counter and schedules a sync. Any failure becomes a displayed error instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

import java.util.concurrent.CancellationException

internal suspend fun saveSeriesMove(
    source: AccountCalendarOption?, target: AccountCalendarOption, mutationQueue: CalendarMutationQueue, original: CalendarEvent,
    eventDraft: MutableState<CalendarEventDraft?>, calendarMutationRequest: MutableIntState, eventSaveError: MutableState<String?>, savingEvent: MutableState<Boolean>,
) {
    try {
        // Throws IllegalStateException when the accounts differ; a null source also fails unless
        // target.accountEmail is null too.
        check(source?.accountEmail == target.accountEmail)
        mutationQueue.enqueueSeriesMove(target.accountEmail, target.calendar, original.calendarId, original)
        eventDraft.value = null
        calendarMutationRequest.intValue++
        scheduleCalendarMutationSync()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a save error.
        throw e
    } catch (e: Exception) {
        eventSaveError.value = safeUiError(e)
    } finally {
        savingEvent.value = false
    }
}
