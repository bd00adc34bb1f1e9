package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import kotlinx.coroutines.CancellationException

/**
 * Synchronizes the removal of a cancelled [event] from [option]: the queued deletion goes to its
 * server, a MOrga or synced device calendar to the cloud. While it runs the event counts as a
 * pending cancellation (hidden, never cancelled twice); a failure is kept in [cancellations].
 */
internal suspend fun syncCancellation(
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
    option: AccountCalendarOption,
    event: CalendarEvent,
) {
    // A null target means the event already counts as a pending cancellation, so a second run for
    // the same event returns here without syncing again.
    val target = cancellations.begin(event, eventStore.changes.value) ?: return
    try {
        if (syncCalendarEventToCloud(preferences, option)) cloudController.synchronizeCalendarEvents(eventStore)
        val result = processPendingCalendarMutations(accounts, calendarEventReader, eventStore, mutationQueue) {
            cloudController.calendarMailAccessAvailable()
        }
        result.lastError?.let(cancellations::report)
        // Reached only when processing returned without throwing; the store revision read now is
        // handed over with the target.
        cancellations.confirm(target, eventStore.changes.value)
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation is passed on, so it is not reported as a failed cancellation.
        throw cancelled
    } catch (error: Exception) {
        cancellations.report(safeUiError(error))
    } finally {
        // Runs on success, failure and cancellation alike, so the event never stays marked as
        // pending.
        cancellations.finish(target)
    }
}
