/*
 * Turns calendar mail into calendar updates. A sync pass scans each mail account's inbox and
 * chosen extra folders through the gateway. It keeps per-folder cursors and the raw received
 * signals as one encoded string set in secure storage. It then feeds pending signals one at a time
 * to the processing step, which reconciles them with the local event store and the accounts'
 * calendars. A signal entry is deleted from storage only once processing reports it settled, so
 * failed or unmatched signals are tried again after a one-minute back-off. Cancellation removal
 * runs on a user request and shares one lock with signal processing, so the two never run at the
 * same time.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The account listing is a suspend function that defaults to the top-level listAccounts, so it can
 * be swapped when the monitor is built. For team replies, the processing result is whatever
 * Boolean the team reply callback returns.
 */
class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    // Team replies go to MorgaCloudController.applyTeamCalendarReply.
    private val applyTeamReply: suspend (TeamInvitationTarget, String, CalendarMailSignal) -> Boolean,
    private val listAccounts: suspend () -> List<AccountDraft> = ::listAccounts,
) {
    /**
     * Held around each signal's processing and around every cancellation removal, so the two never
     * change the store concurrently.
     */
    private val mutex = Mutex()

    /**
     * Held for a whole synchronize pass, so a second pass waits for the first instead of reading
     * and writing the same stored state.
     */
    private val scanMutex = Mutex()

    /**
     * While this counter is not zero, the continuation check handed to processing answers false,
     * so signals met during that time stay pending.
     */
    private val explicitRequests = MutableStateFlow(0)

    /**
     * Holds the calendar id, resource id and etag of events that the server refused as changed
     * during a confirmed removal. Insertion order is kept so the oldest entry can be dropped once
     * more than 64 are held. Entries here are left out of later stored candidate lists.
     */
    private val staleCancellationProposals = linkedSetOf<Triple<String, String, String>>()

    /**
     * Maps each storage key to the epoch-millis time each pending signal entry was last tried. It
     * lives only in memory, so a new instance starts with no back-off.
     */
    private val attemptsByAccount = mutableMapOf<String, MutableMap<String, Long>>()

    /**
     * Runs one pass over mail accounts. mailAccountKey limits the pass to one account and
     * scheduledOnly limits it to accounts with scheduled mail sync. canContinue is checked before
     * every folder scan and every receipt, and a false answer returns from the whole pass.
     */
    suspend fun synchronize(
        accounts: List<AccountDraft>,
        preferences: MailPreferences,
        mailAccountKey: String? = null,
        scheduledOnly: Boolean = false,
        canContinue: suspend () -> Boolean = { true },
    ) = scanMutex.withLock {
        val mailAccounts = accounts.filter { account ->
            account.supportsMail()
        }
        val activeAccounts = mailAccounts.map { account ->
            calendarMailMonitorStorageKey(account)
        }.toSet()
        // Back-off entries of accounts that are gone or no longer support mail are discarded, even
        // when the pass is limited to one account.
        attemptsByAccount.keys.retainAll(activeAccounts)
        mailAccounts.filter { account ->
            (mailAccountKey == null || accountKey(account) == mailAccountKey) &&
                    (!scheduledOnly || account.hasScheduledMailSync())
        }.forEach { account ->
            if (!canContinue()) return@withLock
            val storageKey = calendarMailMonitorStorageKey(account)
            // The stored set holds two kinds of entries. Cursor entries are C plus folder id,
            // newline and cursor, one per folder. Signal entries are S plus sender, newline and
            // raw mail data, one per signal not yet settled. A missing record gives an empty set.
            var state = storage.read(storageKey)?.let(StorageCodec::decodeStringSet).orEmpty()
            // Collects signal entries first seen in this pass; they are tried ahead of older ones.
            val unobservedSignals = mutableSetOf<String>()
            val inbox = account.inboxFolderId()
            // The inbox is always scanned first; the additional folders come from the preferences
            // stored under this account's key.
            val folders = listOf(inbox) + additionalCalendarMailFolderIds(
                preferences.calendarMailFolders[accountKey(account)].orEmpty(),
                inbox,
            )
            folders.forEach { folderId ->
                if (!canContinue()) return@withLock
                // The newline ends the folder id, so folders 1 and 10 keep separate cursors: an
                // entry starting with C10 followed by a newline does not start with C1 followed by
                // a newline.
                val cursorPrefix = "C$folderId\n"
                val previous = state.firstOrNull { value -> value.startsWith(cursorPrefix) }
                try {
                    // An empty cursor is passed when the folder has no stored cursor yet.
                    val scan = gateway.scan(
                        account,
                        folderId,
                        previous?.removePrefix(cursorPrefix).orEmpty(),
                    )
                    // Checked again after the scan, so a stopped pass does not store the new
                    // cursor.
                    if (!canContinue()) return@withLock
                    val recovered = scan.signals.map { (sender, raw) ->
                        "S$sender\n$raw"
                    }
                    // The old cursor is swapped for the new one and the scanned signals are added;
                    // a signal already held stays a single entry because the state is a set.
                    val next = state - setOfNotNull(previous) +
                            "$cursorPrefix${scan.cursor}" + recovered
                    if (next != state) {
                        // Written before any processing, so the found signals are kept even if the
                        // pass ends early.
                        storage.write(storageKey, StorageCodec.encodeStringSet(next))
                    }
                    // Only entries absent before this folder's scan count as newly seen.
                    unobservedSignals += recovered.filterNot(state::contains)
                    state = next
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A folder that fails to scan is skipped; the next one is still scanned.
                }
            }
            // One timestamp is taken for the whole receipt loop, so all attempts of this pass
            // share it.
            val now = currentMorgaEpochMillis()
            val attempts = attemptsByAccount.getOrPut(
                storageKey,
            ) { mutableMapOf() }
            // Drops back-off times of entries that are no longer in the state.
            attempts.keys.retainAll(state)
            pendingCalendarMailReceipts(
                state,
                unobservedSignals,
                attempts,
                now,
            ).forEach { receipt ->
                if (!canContinue()) return@withLock
                // Recorded before the attempt, so a receipt that throws or returns false waits at
                // least a minute before its next try.
                attempts[receipt] = now
                try {
                    // The first newline splits the entry. The characters after the leading S up to
                    // it are the sender, and everything after it is the raw mail, which may itself
                    // contain newlines.
                    val separator = receipt.indexOf('\n')
                    val signal = gateway.parse(
                        receipt.substring(1, separator),
                        receipt.substring(separator + 1),
                    )
                    // Processing runs under the shared lock. Its stop check also fails while an
                    // explicit request is counted.
                    val ownershipChecked = mutex.withLock {
                        process(account, accounts, signal) {
                            val current = explicitRequests.value == 0 && canContinue()
                            current
                        }
                    }
                    // True means the signal needs no further work. Only then is the entry deleted
                    // from storage and its back-off cleared.
                    if (ownershipChecked) {
                        // If a stop arrives after processing, the entry stays stored and is
                        // processed again on a later pass.
                        if (!canContinue()) return@withLock
                        val next = state - receipt
                        storage.write(storageKey, StorageCodec.encodeStringSet(next))
                        state = next
                        attempts -= receipt
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A receipt that fails is left pending and retried on a later pass.
                }
            }
            // The account's back-off map is removed once it is empty, so the outer map holds only
            // accounts with pending tries.
            if (attempts.isEmpty()) {
                attemptsByAccount -= storageKey
            }
        }
    }

    // Checks an incoming calendar mail signal against the local store and the
    // accounts' calendars, and then applies the result.
    private suspend fun process(
        mailAccount: AccountDraft,
        accounts: List<AccountDraft>,
        signal: CalendarMailSignal,
        canContinue: suspend () -> Boolean = { true }
    ): Boolean {
        // False keeps the receipt pending; the caller deletes it only on true.
        if (!canContinue()) return false
        // An invalid signal is reported as settled, so its receipt is discarded without any
        // change.
        if (!validCalendarSignal(mailAccount.emailAddress, signal)) return true
        if (signal.method == "REPLY") {
            // A reply whose uid maps to a team invitation goes only to the team callback, and that
            // callback's result decides whether the receipt is discarded.
            teamInvitationTarget(signal.uid)?.let { return applyTeamReply(it, mailAccount.emailAddress, signal) }
        }
        // Occurrences held locally but not yet stored as records are updated first; if one of them
        // is cancelled, reminders are rescheduled right away.
        val unstoredLocal = store.applyToUnstoredLocalOccurrence(mailAccount.emailAddress, signal, true)
        if (unstoredLocal && signal.method == "CANCEL") scheduleCalendarEventReminders()
        // Matching non-deleted records are captured before any calendar query. This list later
        // serves both as the known local revisions and as extra server targets.
        val cachedBeforeSync = store.snapshot().records.filter { !it.deleted && calendarSignalMatches(it.event, signal) }
        var changed = false
        cachedBeforeSync.forEach { cached ->
            val updated = applyCalendarSignal(mailAccount.emailAddress, cached.event, signal)
            // Only records that the signal actually changes are written. The last argument is true
            // for every origin other than CalDAV.
            if (updated != cached.event) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    cached.event,
                    signal,
                    cached.event.origin != CalendarEventOrigin.CALDAV,
                )
                // Reminders are rescheduled only when a cancellation state changed.
                changed = changed || updated.cancellation != cached.event.cancellation
            }
        }
        if (changed) {
            scheduleCalendarEventReminders()
            // Reset so that the second round of changes below triggers its own reschedule.
            changed = false
        }
        val discovered = mutableListOf<Pair<AccountDraft, CalendarEvent>>()
        // Set when a calendar query fails, so the result is not reported as complete.
        var incomplete = false
        // Accounts without a calendar URL or collections are skipped. An account with no
        // collections is queried through one collection built from its calendar URL and email
        // address.
        accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }.forEach { account ->
            account.calendarCollections.ifEmpty { listOf(CalendarCollection(account.calendarUrl, account.emailAddress)) }.forEach { collection ->
                if (!canContinue()) return false
                try {
                    // Each hit is paired with the account it came from, so the server update
                    // further down goes to that account.
                    discovered += gateway.find(account, collection, signal.uid, signal.recurrenceId, signal.timeZoneId)
                        .filter { calendarSignalMatches(it, signal) }
                        .map { account to it }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A failing collection does not stop the others, but the result becomes false
                    // so the receipt is tried again.
                    incomplete = true
                }
            }
        }
        if (!canContinue()) return false
        // A reply is dropped when no known revision of the event reaches the signal's sequence.
        if (signal.method == "REPLY" && (discovered.map { it.second } + cachedBeforeSync.map { it.event }).none { it.sequence >= signal.sequence }) return false
        (discovered.map { it.second } + cachedBeforeSync.map { it.event }).distinctBy { it.calendarId to it.uid }.forEach { removal ->
            val currentLocal = cachedBeforeSync.firstOrNull { it.sourceId == removal.calendarId && it.event.uid == removal.uid }?.event
            // Merges the stored copy, if any, with the fetched event, and the signal is then
            // applied to that result.
            val currentRemote = mergeCalendarEventFromSource(currentLocal, removal)
            val updated = applyCalendarSignal(mailAccount.emailAddress, currentRemote, signal)
            // An event not yet in the store is inserted already carrying the signal's effect. A
            // known event is written only if the signal changes it.
            if (currentLocal == null) {
                store.upsert(
                    removal.calendarId,
                    removal.sourceName,
                    updated,
                    removal.origin != CalendarEventOrigin.CALDAV,
                    false,
                )
            } else if (updated != currentRemote) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    currentRemote,
                    signal,
                    removal.origin != CalendarEventOrigin.CALDAV,
                )
            }
            // Any cancellation change among these events triggers one reschedule below.
            if (updated.cancellation != currentRemote.cancellation) changed = true
        }
        // Stored records belong to the account whose key, followed by a unit separator, prefixes their source id.
        val applyTargets = (discovered + cachedBeforeSync.mapNotNull { cached ->
            accounts.firstOrNull { account -> cached.sourceId.startsWith(accountKey(account) + "\u001F") }?.let { it to cached.event }
        })
        .filter { (_, event) ->
            if (event.resourceId.isBlank()) {
                // Without a resource id there is nothing to address on the server.
                false
            } else if (signal.method == "CANCEL") {
                // A cancellation applies to the current or any older revision, and only when the
                // receiving mailbox is an attendee. For example, sequence 2 applies to an event at
                // sequence 1 or 2 but not 3.
                signal.sequence >= event.sequence && event.attendees.any { it.equals(mailAccount.emailAddress, true) }
            } else {
                // Other signals apply only to the matching revision when the sender is an attendee.
                signal.sequence == event.sequence && event.attendees.any { it.equals(signal.sender, true) }
            }
        }
            .distinctBy { (account, event) -> accountKey(account) to event.resourceId }
        // Reminders are rescheduled before the server writes start, so a stop during those writes
        // does not skip the reschedule.
        if (changed) scheduleCalendarEventReminders()
        applyTargets.forEach { (account, event) ->
            if (!canContinue()) return false
            // An exception here leaves process, and the caller then keeps the receipt pending.
            gateway.apply(account, event, signal)
        }
        // The signal counts as settled only when every collection was queried and at least one
        // matching event was seen, locally or remotely. A signal for an unknown event stays
        // pending and is tried again after the back-off.
        return !incomplete && (discovered.isNotEmpty() || cachedBeforeSync.isNotEmpty())
    }

    /**
     * Removes from the calendars the event a cancellation mail from [sender] names (the reader's
     * "remove from calendar"); [confirmedTarget] is the loosely matching event the user chose among
     * the candidates of a [CalendarCancellationNotFound].
     */
    suspend fun removeCancelled(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent? = null,
    ) = mutex.withLock { removeCancelledLocked(mailAccount, invitation, sender, syncLocalCalendars, confirmedTarget) }

    /**
     * Removes the calendar entries that match a cancellation invitation. It handles the
     * confirmed-target path, the locally cancelled path, the remembered-series path and
     * the candidate search that ends in CalendarCancellationNotFound.
     */
    private suspend fun removeCancelledLocked(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent? = null,
        rememberedLink: CalendarSeriesLink? = null
    ) {
        // A failed precondition throws IllegalArgumentException before anything is changed. The
        // sender must match the organizer, ignoring case.
        require(invitation.method == "CANCEL")
        require(invitation.organizer.isNotBlank())
        require(sender.equals(invitation.organizer, ignoreCase = true)) {
            "Absender und Einladender stimmen nicht überein."
        }

        // With a confirmed target, only that event is removed and the method returns, so none of
        // the searches below run.
        confirmedTarget?.let { target ->
            require(cancellationAssignmentCandidate(mailAccount.emailAddress, target, invitation))
            val accounts = listAccounts()
            // The owning account is the one whose key, followed by a unit separator, prefixes the
            // target's calendar id.
            val account = accounts.firstOrNull { target.calendarId.startsWith(accountKey(it) + "\u001F") }
                ?: error("Das zugehörige Kalenderkonto fehlt.")
            // single throws unless exactly one of the account's collections has this selection id,
            // and a read-only collection fails the require that follows.
            val calendar = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }.single {
                calendarSelectionId(accountKey(account), it.url) == target.calendarId
            }
            require(calendar.isWritable)
            try {
                gateway.removeConfirmed(account, target, invitation, mailAccount.emailAddress)
            } catch (error: Exception) {
                // This message means the event changed on the server after it was offered. The
                // event is remembered so it is not offered again from the store, and the error is
                // still rethrown.
                if (error.message == "calendar.cancellation_assignment_changed") {
                    staleCancellationProposals += Triple(target.calendarId, target.resourceId, target.etag)
                    // A linked set keeps insertion order, so first() is the oldest entry and the
                    // set stays at 64 or fewer.
                    if (staleCancellationProposals.size > 64) staleCancellationProposals.remove(
                        staleCancellationProposals.first()
                    )
                }
                throw error
            }
            // The store copy is deleted only after the server removal succeeded.
            store.delete(target.calendarId, target, false)
            scheduleCalendarEventReminders()
            return
        }

        // Locally created occurrences are removed first. If no matching record remains outside
        // MORGA_LOCAL records, the work is done.
        if (store.removeLocalCancelled(mailAccount.emailAddress, invitation, syncLocalCalendars)) {
            scheduleCalendarEventReminders()
            val snapshot = store.snapshot()
            if (!snapshot.records.any { record ->
                    !record.deleted && record.event.origin != CalendarEventOrigin.MORGA_LOCAL &&
                        calendarCancellationMatches(mailAccount.emailAddress, record.event, invitation)
                }
            ) return
        }
        val accounts = listAccounts()
        val snapshot = store.snapshot()
        val cached = snapshot.records.filterNot(StoredCalendarEvent::deleted)
        // Limits the server search to the preferred calendar account and to accounts that already
        // hold a matching record.
        val calendarAccounts = cancellationCalendarAccounts(mailAccount, accounts, cached, invitation)
        // Every matching server event is stored with a cancellation marker that carries the
        // invitation's sequence and description, so the record query below picks it up.
        calendarAccounts.forEach { account ->
            account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }.forEach { calendar ->
                gateway.find(
                    account,
                    calendar,
                    invitation.uid,
                    invitation.recurrenceId,
                    invitation.recurrenceTimeZone()
                ).filter { calendarCancellationMatches(mailAccount.emailAddress, it, invitation) }.forEach { event ->
                    store.upsert(
                        event.calendarId,
                        event.sourceName,
                        event.copy(
                            cancellation = CalendarCancellation(
                                invitation.sequence,
                                "",
                                invitation.description
                            )
                        ),
                        false,
                        false,
                    )
                }
            }
        }
        // Reads the store again, so records marked just above and records marked earlier are both
        // included.
        val localRecords = store.snapshot().records.filter { record ->
            !record.deleted && record.event.cancellation != null &&
                calendarCancellationMatches(mailAccount.emailAddress, record.event, invitation)
        }
        if (localRecords.isNotEmpty()) {
            var failure: Exception? = null
            var changed = false
            // Records that share a source and resource id (or record id, when the resource id is
            // blank) are removed from their calendar once, and then all of them are deleted from
            // the store.
            localRecords.groupBy { it.sourceId to it.event.resourceId.ifBlank { it.recordId } }
                .values.forEach { records ->
                    val first = records.first()
                    try {
                        when (first.event.origin) {
                            CalendarEventOrigin.CALDAV -> {
                                // CalDAV events are removed on the server of the account whose key
                                // prefixes the source id.
                                val account = accounts.firstOrNull {
                                    first.sourceId.startsWith(accountKey(it) + "\u001F")
                                } ?: error("Das zugehörige Kalenderkonto fehlt.")
                                gateway.remove(account, first.event, invitation, mailAccount.emailAddress)
                            }
                            CalendarEventOrigin.DEVICE_LOCAL -> {
                                // Device events need the device calendar permission and the device
                                // calendar whose selection id equals the record's source id.
                                val deviceGateway = defaultDeviceCalendarGateway()
                                require(deviceGateway.hasPermission()) {
                                    "Der Zugriff auf den Gerätekalender fehlt."
                                }
                                val calendar = deviceGateway.calendars().firstOrNull {
                                    calendarSelectionId("@device.local", it.url) == first.sourceId
                                } ?: error("Der Gerätekalender fehlt.")
                                deviceGateway.delete(calendar, first.event)
                            }
                            else -> Unit
                        }
                        // Store deletion happens only after the group's calendar removal
                        // succeeded, so a failed group keeps its records.
                        records.forEach {
                            store.delete(
                                it.sourceId,
                                it.event,
                                it.event.origin != CalendarEventOrigin.CALDAV
                            )
                            changed = true
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        // Only the first failure is kept. The remaining groups are still tried,
                        // and that failure is thrown after reminders are rescheduled.
                        if (failure == null) failure = error
                    }
                }
            if (changed) scheduleCalendarEventReminders()
            failure?.let { throw it }
            return
        }
        // A remembered series link is used only for a single cancelled occurrence that has raw
        // calendar data, and only when the link matches this mail account, uid and organizer.
        rememberedLink?.takeIf {
            invitation.recurrenceId.isNotBlank() &&
                invitation.rawCalendar.isNotBlank() &&
                it.matches(
                accountKey(mailAccount),
                    invitation.uid,
                    invitation.organizer
                )
        }?.let { link ->
            accounts.flatMap { account ->
                if (account.resolvedConnectionCredentials().calendarUsername != link.calendarLogin) return@flatMap emptyList()
                // Across all accounts with the link's calendar login, exactly one writable
                // collection must have the link's URL, compared without trailing slashes;
                // otherwise this path is skipped.
                account.calendarCollections.ifEmpty {
                    listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                }.filter { it.isWritable && it.url.trimEnd('/') == link.calendarUrl.trimEnd('/') }
                    .map { account to it }
            }.singleOrNull()?.let { (account, calendar) ->
                gateway.find(
                    account,
                    calendar,
                    link.targetUid,
                    invitation.recurrenceId,
                    invitation.recurrenceTimeZone()
                ).singleOrNull {
                    // The event must satisfy every condition here and be the only one that does.
                    // When the link's invitation uid equals its target uid, the invitation's
                    // sequence must also be no older than the event's.
                    it.resourceId == link.resourceUrl &&
                        calendarBaseUid(it) == link.targetUid &&
                        it.organizer.equals(link.targetOrganizer, ignoreCase = true) &&
                        it.allDay == invitation.allDay &&
                        it.attendees.any { attendee -> attendee.equals(mailAccount.emailAddress, ignoreCase = true) } &&
                        calendarMailEtagIdentity(it.etag) != null &&
                        it.recurrenceId?.let { existing ->
                            calendarRecurrenceMatches(
                                existing,
                                it.timeZoneId,
                                invitation.recurrenceId,
                                invitation.recurrenceTimeZone()
                            )
                        } == true &&
                        (link.invitationUid != link.targetUid || invitation.sequence >= it.sequence)
                }?.let { target ->
                    gateway.removeRemembered(account, target, invitation, mailAccount.emailAddress)
                    // Same order as the confirmed path: server removal first, then store deletion
                    // and reminder rescheduling.
                    store.delete(target.calendarId, target, false)
                    scheduleCalendarEventReminders()
                    return
                }
            }
        }
        // Holds the source ids of cached records that belong to the search accounts, which limits
        // the store query below to those sources.
        val cancellationAccountKeys = cached.filter { record ->
            calendarAccounts.any { record.sourceId.startsWith(accountKey(it) + "\u001F") }
        }.mapTo(hashSetOf(), StoredCalendarEvent::sourceId)
        val candidates = if (invitation.recurrenceId.isNotBlank()) {
            val recurrence = calendarRecurrenceEpoch(
                invitation.recurrenceId,
                invitation.recurrenceTimeZone()
            )
            // Search two days on either side of the cancelled occurrence.
            val from = recurrence - 48L * 60 * 60_000
            val to = recurrence + 48L * 60 * 60_000
            // Stored candidates come first. The server is asked only when none remain after stale
            // proposals are dropped.
            store.load(cancellationAccountKeys, from, to, true)
                .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                .filterNot { Triple(it.calendarId, it.resourceId, it.etag) in staleCancellationProposals }
                .ifEmpty {
                    calendarAccounts.flatMap { account ->
                        account.calendarCollections.ifEmpty {
                            listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                        }.filter(CalendarCollection::isWritable).flatMap { calendar ->
                            gateway.cancellationCandidates(account, calendar, from, to)
                                .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                        }
                    }
                }.distinctBy { it.calendarId to it.resourceId }
        } else if (invitation.recurrenceRule.isBlank()) {
            // An event with neither a recurrence id nor a rule is searched on the server by its
            // summary.
            calendarAccounts.flatMap { account ->
                account.calendarCollections.ifEmpty {
                    listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                }.filter(CalendarCollection::isWritable).flatMap { calendar ->
                    gateway.standaloneCancellationCandidates(account, calendar, invitation.summary)
                        .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                }
            }.distinctBy { it.calendarId to it.resourceId }
        } else emptyList()
        // Reaching this point always throws, even with an empty list, as for a series cancellation
        // that has a recurrence rule, so the caller can offer the candidates for confirmation.
        throw CalendarCancellationNotFound(candidates)
    }
}

/*
 * This file holds one part of the CalendarMailMonitor class. This part contains the
 * synchronization pass that walks the mail accounts, scans their folders for calendar
 * mail, and handles the receipts that are still pending.
 *
 * Members declared in other parts and used here:
 *   private suspend fun process(mailAccount: AccountDraft, accounts: List<AccountDraft>, signal: CalendarMailSignal, canContinue: suspend () -> Boolean): Boolean
 */

private val calendarMailMonitor: CalendarMailMonitor by lazy {
    // Built once, on first use of defaultCalendarMailMonitor, with the default account listing.
    CalendarMailMonitor(
        platformSecureTextStorage(),
        defaultCalendarMailGateway(),
        defaultCalendarEventStore(),
        { target, organizer, signal -> defaultMorgaCloudController().applyTeamCalendarReply(target, organizer, signal) },
    )
}

/**
 * Every caller gets the same instance, so all of them share its locks and back-off state.
 */
fun defaultCalendarMailMonitor(): CalendarMailMonitor = calendarMailMonitor

/**
 * The whole storage name, prefix included, must be 1 to 100 characters drawn from this set.
 */
private val calendarMailStorageName = Regex("[a-z0-9._-]{1,100}")

internal fun calendarMailMonitorStorageKey(account: AccountDraft): String {
    // The key is lowercased first. The prefix is 22 characters, so a key longer than 78
    // characters, or one containing a character such as @, fails the pattern and gets the hashed
    // name.
    val key = accountKey(account).lowercase(Locale.ROOT)
    val legacy = "calendar-mail-monitor-$key"
    // Keys that are not valid storage names fall back to a hashed form
    return if (calendarMailStorageName.matches(legacy)) legacy
    else "calendar-mail-v2-monitor-${secureStorageKeyHash(key)}"
}

/**
 * Returns at most 20 signal entries to try: up to 10 new ones, then up to 20 older ones, then
 * further new ones to fill. For example, 15 new and 3 older give 10 new, 3 older and 5 new, while
 * 15 new and 25 older give 10 new and 10 older.
 */
fun pendingCalendarMailReceipts(
    state: Set<String>,
    received: Set<String>,
    attemptedAt: Map<String, Long>,
    now: Long,
): List<String> =
    // Receipts attempted within the last minute are skipped
    state.filter {
        // An entry is eligible if it has no recorded attempt, was last tried a minute or more ago,
        // or has an attempt time later than now.
        it.startsWith("S") && attemptedAt[it]?.let { time -> now < time || now - time >= 60_000L } != false
    }.let { candidates ->
        val immediate = candidates.filter { it in received }
        // Never-tried entries sort first through Long.MIN_VALUE, followed by those waiting
        // longest.
        val waiting = candidates.filterNot { it in received }.sortedBy { attemptedAt[it] ?: Long.MIN_VALUE }
        (immediate.take(10) + waiting.take(20) + immediate.drop(10).take(10)).take(20)
    }

/**
 * Chooses which calendar accounts are searched for a cancelled event.
 */
internal fun cancellationCalendarAccounts(
    mail: AccountDraft,
    accounts: List<AccountDraft>,
    cached: List<StoredCalendarEvent>,
    invitation: CalendarInvitationDetails,
): List<AccountDraft> {
    val calendars = accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
    // The preferred account is the mail account's default new-event calendar account, then the
    // account with the same key, then one with the same non-blank calendar URL. If none of these
    // exists, every calendar account is returned.
    val preferred = calendars.firstOrNull {
        accountKey(it) == mail.defaultNewEventCalendarAccountEmail
    } ?: calendars.firstOrNull { accountKey(it) == accountKey(mail) } ?: calendars.firstOrNull {
        mail.calendarUrl.isNotBlank() && it.calendarUrl == mail.calendarUrl
    } ?: return calendars
    // Accounts that own cached events matching the cancellation are searched as well, even when
    // they are not the preferred one.
    val cachedSources = cached.filter {
        calendarCancellationMatches(mail.emailAddress, it.event, invitation)
    }.map { it.sourceId }
    // Source ids start with the account key followed by a unit separator
    return calendars.filter { account ->
        accountKey(account) == accountKey(preferred) ||
            cachedSources.any { it.startsWith(accountKey(account) + "\u001f") }
    }
}
