/*
 * Links mail accounts with CalDAV calendar accounts. It picks participant addresses and reply mail
 * accounts for invitations, and decides which discovered DAV endpoints to trust. It also splits a
 * combined mail and calendar draft into two drafts and resolves which calendar a draft uses for
 * new events and invitation replies. The account-email values "@device.local" and "@morga.local"
 * act as markers: the first asks for the calendar link to be derived from the invitation URL, and
 * the second selects the local calendar.
 */
package de.teltedex.caldavmail.domain

/**
 * Both the Strato provider and the exact Strato IMAP host are required, so a Strato account on a
 * custom IMAP host does not count.
 */
fun AccountDraft.usesStratoMailServer(): Boolean = provider == AccountProvider.STRATO &&
    imapHost.equals("imap.strato.de", ignoreCase = true)

/**
 * An endpoint found for the mail domain always wins; the Strato calendar URL is only a fallback
 * when the Strato mail server check passes.
 */
fun AccountDraft.calDavEndpointForAutoAssignment(domainEndpoint: String?): String? =
    domainEndpoint ?: DavService.CALENDAR.stratoUrl.takeIf { usesStratoMailServer() }

/**
 * Falls back to the calendar username only when it has an email domain, so a plain login name like
 * "jdoe" gives an empty address.
 */
fun AccountDraft.calendarParticipantAddress(): String =
    emailAddress.trim().ifBlank {
        calendarUsername.trim().takeIf { accountEmailDomain(it) != null }.orEmpty()
    }

fun CalendarEvent.localInvitationAccount(accounts: List<AccountDraft>): AccountDraft? {
    // Only local-origin events that carry a participation status and a named organizer can map to
    // an account.
    if (origin != CalendarEventOrigin.MORGA_LOCAL || participationStatus == null || organizer.isBlank()) return null
    val candidates = accounts.filter { account ->
        account.supportsMail() && !organizer.equals(account.emailAddress, ignoreCase = true) &&
            attendees.any { it.equals(account.emailAddress, ignoreCase = true) }
    }
    // Prefers the one candidate whose attendee status equals the event's status. If that filter
    // leaves zero or several accounts, it falls back to the single candidate, and any ambiguity
    // yields null.
    return candidates.filter { account ->
        attendeeStatuses.any { (email, status) ->
            email.equals(account.emailAddress, ignoreCase = true) && status == participationStatus
        }
    }.singleOrNull()
        ?: candidates.singleOrNull()
}

fun AccountDraft.invitationReplyMailAccount(accounts: List<AccountDraft>): AccountDraft? {
    val address = calendarParticipantAddress()
    if (address.isBlank()) return null
    // A mail-capable draft answers for itself; otherwise exactly one mail account with the
    // participant address must exist, and duplicates give null.
    return if (supportsMail()) this else accounts.singleOrNull { account ->
        account.supportsMail() && account.emailAddress.equals(address, ignoreCase = true)
    }
}

fun AccountDraft.withCalendarReplyIdentity(
    accounts: List<AccountDraft>,
    notifyOrganizer: Boolean,
): AccountDraft {
    val address = calendarParticipantAddress()
    // check throws IllegalStateException with this message when no participant address can be
    // derived.
    check(address.isNotBlank()) { "Die Teilnehmeradresse des Kalenderkontos fehlt." }
    if (!notifyOrganizer) return copy(
        emailAddress = address,
    )
    val mail = checkNotNull(invitationReplyMailAccount(accounts)) {
        "Zur Teilnehmeradresse fehlt ein passendes E-Mail-Konto."
    }
    // When the reply account is this draft itself, nothing needs merging.
    if (mail == this) return this
    val dav = resolvedConnectionCredentials()
    // The reply is sent through the mail account, but it carries this draft's calendar URL and
    // resolved DAV login so the calendar update reaches the right server.
    return mail.copy(
        calendarUrl = calendarUrl,
        calendarUsername = dav.calendarUsername,
        calendarPassword = dav.calendarPassword,
    )
}

fun AccountDraft.calDavAccountLabel(): String {
    val username = calendarUsername.trim()
    if (accountEmailDomain(username) != null) return username
    val endpointHost = Regex(
        pattern = "^https://([A-Za-z0-9.-]+)(?=[:/?#]|$)",
        option = RegexOption.IGNORE_CASE,
    ).find(
        calendarUrl.trim(),
    )?.groupValues?.get(1)
    return endpointHost ?: username.ifBlank { accountLabel() }
}

fun AccountDraft.trustsDiscoveredCalDavEndpoint(endpoint: String): Boolean =
    trustsDiscoveredDavEndpoint(endpoint)

// Only HTTPS endpoints on the mail domain, the IMAP host or Strato's DAV host are trusted.
internal fun AccountDraft.trustsDiscoveredDavEndpoint(endpoint: String): Boolean {
    val host = Regex(
        pattern = "https://([A-Za-z0-9.-]+)(?::443)?(?:[/?#].*)?",
        option = RegexOption.IGNORE_CASE,
    ).matchEntire(endpoint)?.groupValues?.get(1)?.lowercase() ?: return false
    val trustedDomains = listOfNotNull(
        accountEmailDomain(emailAddress),
        imapHost.lowercase().takeIf(String::isNotBlank),
    )
    // Subdomains count only after a dot. With mail domain example.com, "caldav.example.com" is
    // trusted, but "myexample.com" is not.
    return trustedDomains.any { trusted -> host == trusted || host.endsWith(".$trusted") } ||
        (usesStratoMailServer() && host == "dav.webmail.strato.de")
}

// Splits a mail account with a discovered calendar into the mail account and a calendar-only
// account; the second value is null when a matching calendar account already exists.
fun splitDiscoveredCalendarAccount(
    mail: AccountDraft,
    accounts: List<AccountDraft>,
): Pair<AccountDraft, AccountDraft?> {
    // Drafts without mail, a calendar URL or discovered collections are returned unchanged with no
    // calendar account.
    if (!mail.supportsMail() || mail.calendarUrl.isBlank() || mail.calendarCollections.isEmpty()) return mail to null
    // previous is the stored mail account for the same key; its calendar connection, if any, is
    // kept below.
    val previous = accounts.firstOrNull { it.supportsMail() && accountKey(it).equals(accountKey(mail), ignoreCase = true) }
    // Compares URLs without trailing slashes and users case-insensitively; a blank calendar
    // username falls back to the mail username on both sides.
    val existing = accounts.firstOrNull {
        it.calendarUrl.trimEnd('/') == mail.calendarUrl.trimEnd('/') &&
            (if (it.calendarUsername.isBlank()) it.username else it.calendarUsername)
                .equals(mail.calendarUsername.ifBlank { mail.username }, ignoreCase = true)
    }
    // Hashing URL and user into the id gives different calendars of the same mail account distinct
    // account ids.
    val calendarKey = "calendar:${accountKey(mail)}:${
        secureStorageKeyHash("${mail.calendarUrl}|${mail.calendarUsername}")
    }"
    val calendar = existing
        ?: mail.asCalendarAccount().copy(accountId = calendarKey)
    val invitationCollection = calendar.calendarCollections.firstOrNull { it.isWritable }
    // Uses the first writable collection. Only when the calendar lists no collections is its base
    // URL used, and collections that are all read-only give "".
    val defaultCollection = invitationCollection?.url
        ?: calendar.calendarUrl.takeIf { calendar.calendarCollections.isEmpty() }
        ?: ""
    // A new-event calendar the user already chose keeps all three defaults as they are.
    val explicitDefault = mail.defaultNewEventCalendarUrl.isNotBlank()
    val mailOnly = if (previous != null && previous.calendarUrl.isNotBlank()) mail.withCalDavConnectionOf(previous)
        else mail.withoutCalDavConnection()
    // With no usable collection, the mail account's defaults point at the local calendar. The
    // calendar account is returned only when it was newly created.
    return mailOnly.copy(
        defaultInvitationCalendarUrl = if (explicitDefault) mail.defaultInvitationCalendarUrl
            else defaultCollection,
        defaultNewEventCalendarAccountEmail = if (explicitDefault) mail.defaultNewEventCalendarAccountEmail
            else if (defaultCollection.isNotBlank()) accountKey(calendar) else "@morga.local",
        defaultNewEventCalendarUrl = if (explicitDefault) mail.defaultNewEventCalendarUrl
            else defaultCollection.ifBlank { "morga://local" },
    ) to calendar.takeIf { existing == null }
}
/**
 * accountId is computed from the original draft before copying. The mail login becomes the
 * calendar login when the calendar credentials are blank.
 */
fun AccountDraft.asCalendarAccount(): AccountDraft = copy(
    username = "",
    password = "",
    imapHost = "",
    smtpHost = "",
    accountId = accountKey(this),
    calendarUsername = calendarUsername.ifBlank { username },
    calendarPassword = calendarPassword.ifBlank { password },
    defaultNewEventCalendarAccountEmail = "",
    defaultNewEventCalendarUrl = "",
    category = AccountCategory.CALENDAR_ONLY,
    provider = AccountProvider.OTHER,
    authentication = AccountAuthentication.PASSWORD,
    signature = "",
    mailboxOverrides = emptyMap(),
    signatureHtml = "",
    mailAliases = emptyList(),
)

fun AccountDraft.withoutCalDavConnection(): AccountDraft = copy(
    calendarUrl = "",
    calendarCollections = emptyList(),
    calendarUsername = "",
    calendarPassword = "",
    defaultInvitationCalendarUrl = "",
)

fun AccountDraft.withCalDavConnectionOf(source: AccountDraft): AccountDraft = copy(
    calendarUrl = source.calendarUrl,
    calendarCollections = source.calendarCollections,
    calendarUsername = source.calendarUsername,
    calendarPassword = source.calendarPassword,
    defaultInvitationCalendarUrl = source.defaultInvitationCalendarUrl,
)

/**
 * A null receiver counts as not combined.
 */
fun AccountDraft?.wasCombinedAccount(): Boolean = this != null && supportsMail() && calendarUrl.isNotBlank()

fun AccountDraft.withLinkedInvitationCalendar(accounts: List<AccountDraft>): AccountDraft {
    val accountEmail = defaultNewEventCalendarAccountEmail
    if (accountEmail == "@device.local") {
        // Finds accounts whose base URL or one of whose collections equals the chosen invitation
        // calendar.
        val matchingAccounts = accounts.filter { account ->
            defaultInvitationCalendarUrl.isNotBlank() && account.calendarUrl.isNotBlank() &&
                (account.calendarUrl == defaultInvitationCalendarUrl ||
                    account.calendarCollections.any { it.url == defaultInvitationCalendarUrl })
        }
        // Prefers the account with this draft's own key, otherwise the only match.
        val derived = matchingAccounts.firstOrNull { accountKey(it) == accountKey(this) }
            ?: matchingAccounts.singleOrNull()
        // With no matching account but a calendar of its own, only the invitation URL is cleared
        // and the marker stays.
        if (derived == null && calendarUrl.isNotBlank()) {
            return copy(
                defaultInvitationCalendarUrl = "",
            )
        }
        // Rewrites the marker to the found account's key, or to the local calendar, then recurses
        // so the branches below apply.
        return copy(
            defaultNewEventCalendarAccountEmail = derived?.let(::accountKey) ?: "@morga.local",
            defaultNewEventCalendarUrl = defaultInvitationCalendarUrl.ifBlank { "morga://local" },
        ).withLinkedInvitationCalendar(accounts)
    }
    return when {
        // The local calendar drops any DAV connection and offers only the local collection.
        accountEmail == "@morga.local" -> copy(
            calendarUrl = "",
            calendarUsername = "",
            calendarPassword = "",
            calendarCollections = listOf(MorgaLocalCalendar),
            defaultInvitationCalendarUrl = "morga://local",
        )
        accountEmail.isNotBlank() && !accountEmail.equals(accountKey(this), ignoreCase = true) -> {
            val linked = accounts.firstOrNull { linkedCandidate ->
                accountKey(linkedCandidate).equals(accountEmail, ignoreCase = true) &&
                    linkedCandidate.calendarUrl.isNotBlank()
            }
            val linkedCredentials = linked?.resolvedConnectionCredentials()
            // A missing linked account or a blank resolved password clears the URL and
            // collections, but leaves the stored calendar username and password.
            if (linked == null || linkedCredentials == null || linkedCredentials.calendarPassword.isBlank()) {
                copy(
                    calendarUrl = "",
                    calendarCollections = emptyList(),
                    defaultInvitationCalendarUrl = "",
                )
            } else {
                copy(
                    calendarUrl = linked.calendarUrl,
                    calendarUsername = linkedCredentials.calendarUsername,
                    calendarPassword = linkedCredentials.calendarPassword,
                    calendarCollections = linked.calendarCollections,
                    defaultInvitationCalendarUrl = defaultInvitationCalendarUrl
                        .takeIf { selected -> linked.calendarCollections.any { it.url == selected } }
                        ?: defaultNewEventCalendarUrl,
                )
            }
        }
        else -> this
    }
}

fun AccountDraft.writableInvitationCalendars(): List<CalendarCollection> =
    calendarCollections.filter { it.isWritable }

fun AccountDraft.invitationResponseAccount(
    answer: InvitationAnswer,
    selectedUrl: String,
): AccountDraft? {
    // Declining, or using the local calendar, needs no calendar choice, so the draft is returned
    // unchanged.
    if (answer == InvitationAnswer.DECLINED || defaultNewEventCalendarAccountEmail == "@morga.local") return this
    // ALWAYS_USE_SELECTED uses the stored invitation calendar, falling back to the base URL. Other
    // modes use the caller's selection, and a blank result gives null.
    val targetCalendarUrl = when (invitationCalendarMode) {
        InvitationCalendarMode.ALWAYS_USE_SELECTED ->
            defaultInvitationCalendarUrl.ifBlank { calendarUrl }
        else -> selectedUrl
    }.takeIf { it.isNotBlank() } ?: return null
    // Without a collection list, the target cannot be checked and is used directly.
    if (
        invitationCalendarMode ==
        InvitationCalendarMode.ALWAYS_USE_SELECTED &&
        calendarCollections.isEmpty()
    ) return copy(
        calendarUrl = targetCalendarUrl,
    )
    // Otherwise the target must be a writable collection, or null is returned.
    val collection = writableInvitationCalendars().firstOrNull {
        it.url == targetCalendarUrl
    } ?: return null
    return copy(
        calendarUrl = collection.url,
    )
}
