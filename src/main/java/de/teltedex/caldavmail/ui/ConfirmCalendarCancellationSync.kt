/*
 * Wraps a single call to syncCancellation. The private top-level function builds a
 * ConfirmCalendarCancellationSync that holds the current event, then calls invoke with the changed
 * option and the eight services. invoke passes the services first, then changed, then current, so
 * the option and event swap places relative to how they arrive.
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
 * Holds only the event, and every service arrives per call, so an instance carries no other state.
 */
private class ConfirmCalendarCancellationSync(
    private val current: CalendarEvent
) {
    /**
     * Suspends for as long as syncCancellation does; nothing here catches, so any exception it
     * throws reaches the caller unchanged.
     */
    suspend fun invoke(
        changed: AccountCalendarOption,
        cloudController: MorgaCloudController,
        eventStore: CalendarEventStore,
        accounts: List<AccountDraft>,
        calendarEventReader: AccountCalendarEventReader,
        mutationQueue: CalendarMutationQueue,
        cancellations: CalendarCancellationState,
        calendarI18n: MorgaI18n,
        preferences: MailPreferences
    ) {
        // syncCancellation expects the eight services first, then the option, then the event; any
        // reordering here must match its signature.
        syncCancellation(
            cloudController,
            eventStore,
            accounts,
            calendarEventReader,
            mutationQueue,
            cancellations,
            calendarI18n,
            preferences,
            changed,
            current
        )
    }
}

/**
 * The expression body returns whatever invoke returns, which is Unit, and the instance is dropped
 * after this one call.
 */
private suspend fun confirmCalendarCancellationSync(
    changed: AccountCalendarOption,
    current: CalendarEvent,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences
) = ConfirmCalendarCancellationSync(current).invoke(
    changed,
    cloudController,
    eventStore,
    accounts,
    calendarEventReader,
    mutationQueue,
    cancellations,
    calendarI18n,
    preferences
)
