package de.teltedex.caldavmail.domain

import kotlin.coroutines.cancellation.CancellationException

class CalendarMailMonitor(
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val listAccounts: suspend () -> List<AccountDraft>
) {

    /**
     * Insertion-ordered, so first() is the oldest entry. Each triple is a calendarId, resourceId
     * and etag whose confirmed removal failed with calendar.cancellation_assignment_changed. The
     * candidate search skips these triples.
     */
    private val staleCancellationProposals = linkedSetOf<Triple<String, String, String>>()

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
        require(invitation.method == "CANCEL")
        require(invitation.organizer.isNotBlank())
        require(sender.equals(invitation.organizer, ignoreCase = true)) {
            "Absender und Einladender stimmen nicht überein."
        }

        confirmedTarget?.let { target ->
            require(cancellationAssignmentCandidate(mailAccount.emailAddress, target, invitation))
            val accounts = listAccounts()
            val account = accounts.firstOrNull { target.calendarId.startsWith(accountKey(it) + "\u001F") }
                ?: error("Das zugehörige Kalenderkonto fehlt.")
            // An account with no listed collections is treated as one calendar at its calendarUrl.
            val calendar = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }.single {
                calendarSelectionId(accountKey(account), it.url) == target.calendarId
            }
            require(calendar.isWritable)
            try {
                gateway.removeConfirmed(account, target, invitation, mailAccount.emailAddress)
            } catch (error: Exception) {
                if (error.message == "calendar.cancellation_assignment_changed") {
                    staleCancellationProposals += Triple(target.calendarId, target.resourceId, target.etag)
                    // Evicts the oldest entry once the set passes 64, so it never holds more than
                    // 64 triples.
                    if (staleCancellationProposals.size > 64) staleCancellationProposals.remove(
                        staleCancellationProposals.first()
                    )
                }
                // The triple is remembered, but the error still reaches the caller.
                throw error
            }
            // The local copy is deleted only after the server removal succeeded. enqueue is false
            // because the server already changed.
            store.delete(target.calendarId, target, false)
            scheduleCalendarEventReminders()
            return
        }

        // A locally cancelled removal ends the call unless a live, non-MORGA_LOCAL record still
        // matches the invitation.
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
        val calendarAccounts = cancellationCalendarAccounts(mailAccount, accounts, cached, invitation)
        // Found events are stored with a cancellation marker and not enqueued. The fresh snapshot
        // below then picks them up.
        calendarAccounts.forEach { account ->
            account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }.forEach { calendar ->
                gateway.find(
                    account,
                    calendar,
                    invitation.uid,
                    invitation.recurrenceId,
                    recurrenceTimeZone(invitation)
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
                        enqueue = false
                    )
                }
            }
        }
        val localRecords = store.snapshot().records.filter { record ->
            !record.deleted && record.event.cancellation != null &&
                calendarCancellationMatches(mailAccount.emailAddress, record.event, invitation)
        }
        if (localRecords.isNotEmpty()) {
            var failure: Exception? = null
            var changed = false
            // Groups by source and resource, falling back to recordId when resourceId is blank.
            // One remote removal per group then covers every occurrence record of that resource.
            localRecords.groupBy { it.sourceId to it.event.resourceId.ifBlank { it.recordId } }
                .values.forEach { records ->
                    val first = records.first()
                    try {
                        when (first.event.origin) {
                            CalendarEventOrigin.CALDAV -> {
                                val account = accounts.firstOrNull {
                                    first.sourceId.startsWith(accountKey(it) + "\u001F")
                                } ?: error("Das zugehörige Kalenderkonto fehlt.")
                                gateway.remove(account, first.event, invitation, mailAccount.emailAddress)
                            }
                            CalendarEventOrigin.DEVICE_LOCAL -> {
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
                        records.forEach {
                            store.delete(
                                it.sourceId,
                                it.event,
                                enqueue = it.event.origin != CalendarEventOrigin.CALDAV
                            )
                            changed = true
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        if (failure == null) failure = error
                    }
                }
            if (changed) scheduleCalendarEventReminders()
            // Reminders are rescheduled before the first failure is rethrown. The call returns
            // here either way.
            failure?.let { throw it }
            return
        }
        // The remembered link is used only for a single occurrence that carries raw calendar data.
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
                if (resolvedConnectionCredentials(account).calendarUsername != link.calendarLogin) return@flatMap emptyList()
                // The lookup must yield exactly one writable collection whose URL equals the
                // link's URL, ignoring trailing slashes. Otherwise it is skipped.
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
                    recurrenceTimeZone(invitation)
                ).singleOrNull {
                    // Every field must agree, including a recurrenceId that matches. When
                    // invitationUid equals targetUid, the invitation sequence must also be at
                    // least the stored one.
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
                                recurrenceTimeZone(invitation)
                            )
                        } == true &&
                        (link.invitationUid != link.targetUid || invitation.sequence >= it.sequence)
                }?.let { target ->
                    gateway.removeRemembered(account, target, invitation, mailAccount.emailAddress)
                    store.delete(target.calendarId, target, false)
                    scheduleCalendarEventReminders()
                    return
                }
            }
        }
        // Holds the source ids of cached, non-deleted records that belong to the cancellation
        // accounts.
        val cancellationAccountKeys = cached.filter { record ->
            calendarAccounts.any { record.sourceId.startsWith(accountKey(it) + "\u001F") }
        }.mapTo(hashSetOf(), StoredCalendarEvent::sourceId)
        // A recurring series cancelled without a recurrenceId yields no candidates.
        val candidates = if (invitation.recurrenceId.isNotBlank()) {
            val recurrence = calendarRecurrenceEpoch(
                invitation.recurrenceId,
                recurrenceTimeZone(invitation)
            )
            // Search two days on either side of the cancelled occurrence.
            val from = recurrence - 48L * 60 * 60_000
            // 48 * 60 * 60_000 = 172,800,000 ms. An occurrence at epoch ms T searches from T -
            // 172,800,000 to T + 172,800,000.
            val to = recurrence + 48L * 60 * 60_000
            store.load(cancellationAccountKeys, from, to, includeHidden = true)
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
            calendarAccounts.flatMap { account ->
                account.calendarCollections.ifEmpty {
                    listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                }.filter(CalendarCollection::isWritable).flatMap { calendar ->
                    gateway.standaloneCancellationCandidates(account, calendar, invitation.summary)
                        .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                }
            }.distinctBy { it.calendarId to it.resourceId }
        } else emptyList()
        // Reached only when nothing was removed. The list of candidates may be empty.
        throw CalendarCancellationNotFound(candidates)
    }
}
