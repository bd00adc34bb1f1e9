package de.teltedex.caldavmail.domain

import java.util.Locale

private val calendarMailMonitor: CalendarMailMonitor by lazy {
    val teamController = defaultMorgaCloudController()
    CalendarMailMonitor(
        secureStorage = platformSecureTextStorage(),
        mailGateway = defaultCalendarMailGateway(),
        eventStore = defaultCalendarEventStore(),
        teamUpdate = teamController::applyTeamCalendarReply
    )
}

fun defaultCalendarMailMonitor(): CalendarMailMonitor = calendarMailMonitor

private val calendarMailStorageName = Regex("[a-z0-9._-]{1,100}")

internal fun calendarMailMonitorStorageKey(account: AccountDraft): String {
    val key = accountKey(account).lowercase(Locale.ROOT)
    val legacy = "calendar-mail-monitor-$key"
    // Keys that are not valid storage names fall back to a hashed form
    return if (calendarMailStorageName.matches(legacy)) legacy
    else "calendar-mail-v2-monitor-${secureStorageKeyHash(key)}"
}

fun pendingCalendarMailReceipts(
    state: Set<String>,
    received: Set<String>,
    attemptedAt: Map<String, Long>,
    now: Long,
): List<String> =
    // Receipts attempted within the last minute are skipped
    state.filter {
        // A receipt with no attempt time is taken; one whose time lies in the future is retried at
        // once.
        it.startsWith("S") && attemptedAt[it]?.let { time -> now < time || now - time >= 60_000L } != false
    }.let { candidates ->
        val immediate = candidates.filter { it in received }
        // Never-attempted waiting receipts sort first, then the oldest attempts.
        val waiting = candidates.filterNot { it in received }.sortedBy { attemptedAt[it] ?: Long.MIN_VALUE }
        (immediate.take(10) + waiting.take(20) + immediate.drop(10).take(10)).take(20)
    }

internal fun cancellationCalendarAccounts(
    mail: AccountDraft,
    accounts: List<AccountDraft>,
    cached: List<StoredCalendarEvent>,
    invitation: CalendarInvitationDetails,
): List<AccountDraft> {
    val calendars = accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
    val preferred = calendars.firstOrNull {
        accountKey(it) == mail.defaultNewEventCalendarAccountEmail
    } ?: calendars.firstOrNull { accountKey(it) == accountKey(mail) } ?: calendars.firstOrNull {
        mail.calendarUrl.isNotBlank() && it.calendarUrl == mail.calendarUrl
    } ?: return calendars
    val cachedSources = cached.filter {
        calendarCancellationMatches(mail.emailAddress, it.event, invitation)
    }.map { it.sourceId }
    // Source ids start with the account key followed by a unit separator
    return calendars.filter { account ->
        accountKey(account) == accountKey(preferred) ||
            cachedSources.any { it.startsWith(accountKey(account) + "\u001f") }
    }
}

fun calendarBaseUid(event: CalendarEvent): String =
    event.recurrenceId?.takeIf { it.isNotBlank() }
        ?.let { case -> event.uid.removeSuffix("#$case") }
        ?: event.uid

fun validCalendarSignal(ownEmail: String, signal: CalendarMailSignal): Boolean {
    // The stamp must be a UTC basic-format date-time such as 20240101T120000Z, so it compares
    // correctly as a string.
    if (signal.uid.isBlank() || !signal.stamp.matches(Regex("[0-9]{8}T[0-9]{6}Z")) || signal.sequence < 0) {
        return false
    }
    return when (signal.method) {
        "REPLY" -> {
            // A reply must answer our own invitation, from its single attendee, and carry that
            // sender's status.
            signal.organizer.equals(ownEmail, ignoreCase = true) &&
                signal.attendees.singleOrNull()?.equals(signal.sender, true) == true &&
                signal.statuses.keys.any { it.equals(signal.sender, true) }
        }
        "CANCEL" -> signal.sender.equals(signal.organizer, true) && !signal.organizer.equals(ownEmail, true)
        else -> false
    }
}

fun calendarSignalMatches(event: CalendarEvent, signal: CalendarMailSignal): Boolean =
    calendarEventMatches(
        event,
        signal.uid,
        signal.organizer,
        signal.recurrenceId,
        signal.timeZoneId,
    )

fun calendarEventMatches(
    event: CalendarEvent,
    uid: String,
    organizer: String,
    recurrenceId: String,
    timeZoneId: String,
): Boolean {
    if (calendarBaseUid(event) != uid || !event.organizer.equals(organizer, true)) return false
    if (recurrenceId.isNotBlank()) {
        // An eight-character recurrence id on an all-day event is a plain date, so it is compared
        // in the event's own time zone.
        val dateMatches = event.allDay && recurrenceId.length == 8
        val matches = calendarRecurrenceMatches(
            event.recurrenceId.orEmpty(),
            event.timeZoneId,
            recurrenceId,
            if (dateMatches) event.timeZoneId else timeZoneId,
        )
        if (!matches) return false
    }
    return true
}

fun CalendarInvitationDetails.recurrenceTimeZone(): String =
    recurrenceTimeZoneId.ifBlank { timeZoneId }

fun calendarCancellationMatches(
    ownEmail: String,
    event: CalendarEvent,
    invitation: CalendarInvitationDetails,
): Boolean = invitation.sequence >= event.sequence &&
    event.attendees.any { it.equals(ownEmail, true) } &&
    calendarEventMatches(
        event,
        invitation.uid,
        invitation.organizer,
        invitation.recurrenceId,
        invitation.recurrenceTimeZone(),
    )

fun applyCalendarSignal(ownEmail: String, event: CalendarEvent, signal: CalendarMailSignal): CalendarEvent {
    if (!validCalendarSignal(ownEmail, signal) || !calendarSignalMatches(event, signal)) return event
    if (signal.method == "CANCEL") {
        if (signal.sequence < event.sequence || event.attendees.none { it.equals(ownEmail, true) }) return event
        val current = event.cancellation
        // An existing cancellation wins when its sequence is higher, or when sequences tie and its
        // stamp is equal or later.
        if (current != null &&
            (current.sequence > signal.sequence || current.sequence == signal.sequence && current.stamp >= signal.stamp)
        ) return event
        return event.copy(
            cancellation = CalendarCancellation(
                sequence = signal.sequence,
                stamp = signal.stamp,
                reason = signal.comment,
            )
        )
    }
    // Replies only apply to the exact sequence of the stored event and only from a listed
    // attendee.
    if (signal.sequence != event.sequence || event.attendees.none { it.equals(signal.sender, true) }) return event
    // This cannot fail, because the previous check guarantees a case-insensitive match exists.
    val attendee = event.attendees.first { it.equals(signal.sender, true) }
    // Zero-padding the sequence to ten digits makes plain string comparison order revisions by
    // sequence, then by stamp; sequence 7 with stamp 20240101T000000Z gives
    // "0000000007/20240101T000000Z".
    val revision = "${signal.sequence.toString().padStart(10, '0')}/${signal.stamp}"
    val cached = event.attendeeResponseRevisions.entries.firstOrNull { it.key.equals(attendee, true) }?.value.orEmpty()
    // A reply whose revision is not newer than the stored one for this attendee is ignored, so
    // replayed or out-of-order replies never overwrite a later answer.
    if (cached >= revision) return event
    // Validation guarantees the statuses map has a key matching the sender, which equals this
    // attendee ignoring case.
    val status = signal.statuses.entries.first { it.key.equals(attendee, true) }.value
    return event.copy(
        attendeeStatuses = event.attendeeStatuses.filterKeys { !it.equals(attendee, true) } + (attendee to status),
        attendeeResponseRevisions = event.attendeeResponseRevisions.filterKeys { !it.equals(attendee, true) } +
            (attendee to revision),
    )
}
