/*
 * Routes a started event deletion into syncCancellation. deleteEventStartedSync packs the account
 * option and the event into a DeleteEventStartedSync. Its invoke then passes the eight services
 * followed by that option and event, the same argument order used by
 * ConfirmCalendarCancellationSync.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Both values are fixed at construction, so repeated invoke calls may use other services but
 * always concern the same option and event.
 */
private class DeleteEventStartedSync(
    private val option: AccountCalendarOption,
    private val event: CalendarEvent
) {
    /**
     * There is no try/catch, so failures from syncCancellation propagate to the caller.
     */
    suspend fun invoke(
        cloudController: MorgaCloudController,
        eventStore: CalendarEventStore,
        accounts: List<AccountDraft>,
        calendarEventReader: AccountCalendarEventReader,
        mutationQueue: CalendarMutationQueue,
        cancellations: CalendarCancellationState,
        calendarI18n: MorgaI18n,
        preferences: MailPreferences
    ) {
        // The services go first and the option and event last; this order must match
        // syncCancellation's parameter list.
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
            event
        )
    }
}

/**
 * A fresh instance is built for each call, so no state survives between deletions.
 */
private suspend fun deleteEventStartedSync(
    option: AccountCalendarOption,
    event: CalendarEvent,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences
) = DeleteEventStartedSync(option, event).invoke(
    cloudController,
    eventStore,
    accounts,
    calendarEventReader,
    mutationQueue,
    cancellations,
    calendarI18n,
    preferences
)
