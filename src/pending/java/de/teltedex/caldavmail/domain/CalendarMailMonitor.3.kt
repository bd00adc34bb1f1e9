package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class CalendarMailMonitor(
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val applyTeamReply: suspend (TeamInvitationTarget, String, CalendarMailSignal) -> Boolean
) {
    // Checks an incoming calendar mail signal against the local store and the
    // accounts' calendars, and then applies the result.
    private suspend fun process(
        mailAccount: AccountDraft,
        accounts: List<AccountDraft>,
        signal: CalendarMailSignal,
        canContinue: suspend () -> Boolean = { true }
    ): Boolean {
        // A false result means the signal was not fully processed.
        if (!canContinue()) return false
        // An invalid signal returns true: it counts as handled and nothing else is done with it.
        if (!validCalendarSignal(mailAccount.emailAddress, signal)) return true
        if (signal.method == "REPLY") {
            // A reply to a team invitation goes only to applyTeamReply, whose result is returned;
            // the store and calendars are not consulted.
            teamInvitationTarget(signal.uid)?.let { return applyTeamReply(it, mailAccount.emailAddress, signal) }
        }
        val unstoredLocal = store.applyToUnstoredLocalOccurrence(mailAccount.emailAddress, signal, true)
        if (unstoredLocal && signal.method == "CANCEL") scheduleCalendarEventReminders()
        // Taken before the calendar queries so later steps can pair each remote event with its
        // earlier local revision.
        val cachedBeforeSync = store.snapshot().records.filter { !it.deleted && calendarSignalMatches(it.event, signal) }
        var changed = false
        cachedBeforeSync.forEach { cached ->
            val updated = applyCalendarSignal(mailAccount.emailAddress, cached.event, signal)
            if (updated != cached.event) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    cached.event,
                    signal,
                    markUnsynced = cached.event.origin != CalendarEventOrigin.CALDAV
                )
                // Only a change in cancellation state requires reminders to be rescheduled.
                changed = changed || updated.cancellation != cached.event.cancellation
            }
        }
        if (changed) {
            scheduleCalendarEventReminders()
            // Reset so the check before applying targets reflects only changes from the merged
            // results.
            changed = false
        }
        val discovered = mutableListOf<Pair<AccountDraft, CalendarEvent>>()
        // Set when a calendar query fails, so the result is not reported as complete.
        var incomplete = false
        accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }.forEach { account ->
            account.calendarCollections.ifEmpty { listOf(CalendarCollection(account.calendarUrl, account.emailAddress)) }.forEach { collection ->
                if (!canContinue()) return false
                try {
                    discovered += gateway.find(account, collection, signal.uid, signal.recurrenceId, signal.timeZoneId)
                        .filter { calendarSignalMatches(it, signal) }
                        .map { account to it }
                } catch (error: CancellationException) {
                    // Coroutine cancellation is rethrown so it stops the scan instead of being
                    // counted as a failed calendar query.
                    throw error
                } catch (_: Exception) {
                    incomplete = true
                }
            }
        }
        if (!canContinue()) return false
        // A reply is dropped when no known revision of the event reaches the signal's sequence.
        if (signal.method == "REPLY" && (discovered.map { it.second } + cachedBeforeSync.map { it.event }).none { it.sequence >= signal.sequence }) return false
        (discovered.map { it.second } + cachedBeforeSync.map { it.event }).distinctBy { it.calendarId to it.uid }.forEach { removal ->
            val currentLocal = cachedBeforeSync.firstOrNull { it.sourceId == removal.calendarId && it.event.uid == removal.uid }?.event
            // The local revision is merged with the source copy before the signal is applied to
            // it.
            val currentRemote = mergeCalendarEventFromSource(currentLocal, removal)
            val updated = applyCalendarSignal(mailAccount.emailAddress, currentRemote, signal)
            // An event with no cached record is inserted with the signal already applied.
            if (currentLocal == null) {
                store.upsert(
                    removal.calendarId,
                    removal.sourceName,
                    updated,
                    markUnsynced = removal.origin != CalendarEventOrigin.CALDAV
                )
            } else if (updated != currentRemote) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    currentRemote,
                    signal,
                    markUnsynced = removal.origin != CalendarEventOrigin.CALDAV
                )
            }
            if (updated.cancellation != currentRemote.cancellation) changed = true
        }
        // Stored records belong to the account whose key, followed by a unit separator, prefixes their source id.
        val applyTargets = (discovered + cachedBeforeSync.mapNotNull { cached ->
            accounts.firstOrNull { account -> cached.sourceId.startsWith(accountKey(account) + "\u001F") }?.let { it to cached.event }
        })
        .filter { (_, event) ->
            if (event.resourceId.isBlank()) {
                // Events without a resource id cannot be targeted by the gateway.
                false
            } else if (signal.method == "CANCEL") {
                // A cancel applies to the same or older revisions, and only if the mail account is
                // an attendee.
                signal.sequence >= event.sequence && event.attendees.any { it.equals(mailAccount.emailAddress, true) }
            } else {
                // Other signals apply only to the matching revision when the sender is an attendee.
                signal.sequence == event.sequence && event.attendees.any { it.equals(signal.sender, true) }
            }
        }
            .distinctBy { (account, event) -> accountKey(account) to event.resourceId }
        if (changed) scheduleCalendarEventReminders()
        applyTargets.forEach { (account, event) ->
            if (!canContinue()) return false
            gateway.apply(account, event, signal)
        }
        // The result counts as complete only if every query succeeded and some matching event was
        // found.
        return !incomplete && (discovered.isNotEmpty() || cachedBeforeSync.isNotEmpty())
    }
}
