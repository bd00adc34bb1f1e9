/*
 * Builds a callback for a calendar option chosen after an event was deleted: each call launches
 * syncCancellation in the given scope, passing the captured services, state and the selected event
 * along with that option.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned lambda is marked suspend but only launches a coroutine and returns at once; it does
 * not wait for syncCancellation to finish.
 */
internal fun deletedCancellationAction(
    cancellationScope: CoroutineScope,
    selected: CalendarEvent,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
): suspend (AccountCalendarOption) -> Unit = { option ->
    cancellationScope.launch {
        // Every argument except option is captured when the action is built, so a later call uses
        // those values rather than newer ones.
        syncCancellation(
            cloudController,
            eventStore,
            accounts,
            calendarEventReader,
            mutationQueue,
            cancellations,
            calendarI18n,
            preferences,
            option,
            selected,
        )
    }
}
