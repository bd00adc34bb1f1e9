package de.teltedex.caldavmail.domain

const val MANUAL_SYNC_INTERVAL_MINUTES = 0
const val DEFAULT_SYNC_INTERVAL_MINUTES = 15
const val CURRENT_CALENDAR_PARSING_VERSION = 1

val syncIntervalOptionsMinutes = listOf(0, 5, 10, 15, 30, 60, 120, 240, 360, 480, 720, 1440)
val configurableMailboxRoles = listOf(
    MailboxRole.INBOX,
    MailboxRole.DRAFTS,
    MailboxRole.SENT,
    MailboxRole.TRASH,
)

/**
 * Values outside the offered options fall back to 15 minutes rather than being rejected; 0 means
 * manual sync.
 */
fun normalizeSyncIntervalMinutes(minutes: Int): Int =
    minutes.takeIf { it in syncIntervalOptionsMinutes } ?: DEFAULT_SYNC_INTERVAL_MINUTES

fun scheduledSyncDelayMillis(minutes: Int): Long? {
    val normalized = normalizeSyncIntervalMinutes(minutes)
    // For example, 30 minutes becomes 1,800,000 ms; manual sync yields null, so nothing is
    // scheduled.
    return if (normalized == MANUAL_SYNC_INTERVAL_MINUTES) null else normalized * 60_000L
}

fun AccountDraft.hasScheduledMailSync(): Boolean =
    supportsMail() && scheduledSyncDelayMillis(mailSyncIntervalMinutes) != null

fun encodeMailAliases(aliases: List<MailAlias>): String = CollectionFields.encode(
    *aliases.flatMap { alias -> listOf(alias.address, alias.signature) }.toTypedArray(),
)

/**
 * Fields come in address/signature pairs; an odd field count fails the require on the last chunk.
 */
fun decodeMailAliases(value: String): List<MailAlias> = CollectionFields.decode(value)
    .chunked(2)
    .map { fields ->
        require(fields.size == 2)
        MailAlias(fields[0], fields[1])
    }

/**
 * Only aliases with a non-empty HTML signature are written, so an empty signature is stored as
 * absence.
 */
fun AccountDraft.encodeAliasSignatureHtml(): String = CollectionFields.encode(
    *mailAliases
        .filter { it.signatureHtml.isNotEmpty() }
        .flatMap { listOf(it.address, it.signatureHtml) }
        .toTypedArray(),
)

/**
 * Aliases absent from the encoded value get an empty HTML signature, and addresses with no alias
 * are dropped.
 */
fun AccountDraft.withEncodedAliasSignatureHtml(value: String): AccountDraft {
    val formatted = CollectionFields.decode(value).chunked(2).associate { fields ->
        require(fields.size == 2)
        fields[0] to fields[1]
    }
    return copy(
        mailAliases = mailAliases.map { alias ->
            alias.copy(signatureHtml = formatted[alias.address].orEmpty())
        },
    )
}

/**
 * An account never counts toward its own inbox; a null target list means the
 * showUnreadInOtherInboxes flag decides for every other account.
 */
fun AccountDraft.showsUnreadInInbox(targetAccountKey: String): Boolean = targetAccountKey != accountKey() &&
    (unreadCountTargetAccountKeys?.contains(targetAccountKey) ?: showUnreadInOtherInboxes)

/**
 * A null key list is stored as "all", whereas an empty list is stored as "selected:" with no keys
 * and selects none.
 */
fun AccountDraft.encodeUnreadCountTargets(): String =
    unreadCountTargetAccountKeys?.let { keys ->
        "selected:" + CollectionFields.encode(
            *keys.filter { it.isNotBlank() }.distinct().take(100).toTypedArray(),
        )
    } ?: "all"

fun AccountDraft.withEncodedUnreadCountTargets(value: String): AccountDraft {
    // Any other format fails here; blank and duplicate keys are dropped and at most 100 are kept,
    // matching the encoder.
    require(value == "all" || value.startsWith("selected:"))
    val keys = if (value == "all") {
        null
    } else {
        CollectionFields.decode(value.removePrefix("selected:"))
            .filter { it.isNotBlank() }
            .distinct()
            .take(100)
    }
    return copy(unreadCountTargetAccountKeys = keys)
}

fun AccountDraft.hasExplicitMailTls(): Boolean =
    imapTlsMode != MailTlsMode.DEFAULT || smtpTlsMode != MailTlsMode.DEFAULT

fun AccountDraft.encodeMailTls(): String = CollectionFields.encode(
    imapTlsMode.name,
    smtpTlsMode.name,
)

fun AccountDraft.withEncodedMailTls(value: String): AccountDraft {
    val modes = CollectionFields.decode(value)
    require(modes.size == 2)
    return copy(imapTlsMode = MailTlsMode.valueOf(modes[0]), smtpTlsMode = MailTlsMode.valueOf(modes[1]))
}

fun AccountDraft.inboxFolderId(): String = mailboxOverrides[MailboxRole.INBOX] ?: "INBOX"

/**
 * INBOX is matched case-insensitively on both sides, while every other folder path must match
 * exactly.
 */
fun sameImapFolderPath(left: String, right: String): Boolean =
    left == right || (left.equals("INBOX", ignoreCase = true) && right.equals("INBOX", ignoreCase = true))

/**
 * Stores one field per configurable role in fixed order, with an empty field for unset roles, so
 * decoding depends on the order of configurableMailboxRoles.
 */
fun encodeMailboxOverrides(overrides: Map<MailboxRole, String>): String = CollectionFields.encode(
    *configurableMailboxRoles.map { role -> overrides[role].orEmpty() }.toTypedArray(),
)

fun decodeMailboxOverrides(value: String): Map<MailboxRole, String> {
    val folders = CollectionFields.decode(value)
    require(folders.size == configurableMailboxRoles.size)
    // Blank folders are treated as unset and left out of the map.
    return configurableMailboxRoles.zip(folders).filter { (_, folder) -> folder.isNotBlank() }.toMap()
}

/**
 * Falls back from account id to lowercased email, then to the calendar URL prefixed with
 * "calendar:".
 */
fun AccountDraft.accountKey(): String = accountId.trim().ifBlank {
    emailAddress.trim().lowercase().ifBlank { "calendar:${calendarUrl.trim().lowercase()}" }
}

@JvmName("accountKeyOf")
fun accountKey(account: AccountDraft): String = account.accountKey()

fun AccountDraft.supportsMail(): Boolean = category == AccountCategory.MAIL_AND_CALENDAR

fun AccountDraft.accountLabel(): String = displayName.trim()
    .ifBlank { emailAddress.trim() }
    .ifBlank { calendarCollections.firstOrNull()?.displayName ?: "Kalender" }

/**
 * Mail and calendar settings fill each other's blanks; if no address contains '@', one is built
 * under the reserved .invalid domain.
 */
fun AccountDraft.resolvedConnectionCredentials(): ResolvedConnectionCredentials {
    val mailUsername = username.trim().ifBlank { emailAddress.trim() }
    val calendarUsername = calendarUsername.trim()
        .ifBlank { mailUsername }
        .ifBlank { "calendar" }
    val emailAddress = emailAddress.trim().ifBlank {
        calendarUsername.takeIf { it.contains('@') } ?: "$calendarUsername@calendar.invalid"
    }
    return ResolvedConnectionCredentials(
        emailAddress = emailAddress,
        mailUsername = mailUsername.ifBlank { calendarUsername },
        mailPassword = password.ifBlank { calendarPassword },
        calendarUsername = calendarUsername,
        calendarPassword = calendarPassword.ifBlank { password },
    )
}

fun CalendarCollection.isSystemManagedReadOnly(providerName: String = ""): Boolean {
    val account = sourceAccount.trim().lowercase()
    val type = sourceType.trim().lowercase()
    val provider = providerName.trim().lowercase()
    return account.startsWith("holidays_account_") ||
        account.contains("#holiday@group.v.calendar.google.com") ||
        type.contains("calendarsync") && (
        provider.startsWith("holiday") ||
            provider.contains("feiertag") ||
            displayName.contains("feiertage", ignoreCase = true)
        ) ||
        account == "local.samsungbirthday" ||
        account.contains("#contacts@group.v.calendar.google.com") ||
        type.contains("contact") ||
        type.contains("birthday")
}

// A device calendar counts as a duplicate when it mirrors one of the directly synced calendars,
// matched by owning account and sync provider, or by its normalized display name.
fun CalendarCollection.isDuplicateDeviceCopyOf(directCalendars: List<Pair<String, CalendarCollection>>): Boolean {
    if (!url.startsWith("device://")) return false
    val deviceName = displayName.trim().lowercase().replace(Regex("\\s+"), " ")
    if (deviceName.isEmpty()) return false
    val platformSourceAccount = sourceAccount.trim().lowercase()
    // A shared owning account counts as a duplicate only when the device calendar comes from a
    // sync provider whose type mentions calendarsync, caldav or davdroid.
    if (
        platformSourceAccount.isNotEmpty() &&
        directCalendars.any { (account, _) -> account.trim().lowercase() == platformSourceAccount } &&
        (sourceType.trim().lowercase().let {
            it.contains("calendarsync") || it.contains("caldav") || it.contains("davdroid")
        })
    ) return true
    val matches = directCalendars.filter { (_, directCalendar) ->
        directCalendar.displayName.trim().lowercase()
            .replace(Regex("\\s+"), " ") == deviceName
    }
    // A matching name alone is not enough: the owning account must also match, or the source type
    // must name one of the same sync providers.
    return matches.isNotEmpty() && (
        platformSourceAccount.isNotEmpty() &&
            matches.any { (account, _) -> account.trim().lowercase() == platformSourceAccount } ||
            sourceType.trim().lowercase().let { type ->
                type.contains("calendarsync") ||
                    type.contains("caldav") ||
                    type.contains("davdroid")
            }
    )
}

// Account and calendar URL are joined by the ASCII unit separator.
fun calendarSelectionId(accountEmail: String, calendarUrl: String): String =
    "${accountEmail.trim().lowercase()}\u001F${calendarUrl.trim()}"

/**
 * Applies a local read/unread change only while the snapshot's UID validity equals the expected
 * one; a zero or negative expected validity, or any mismatch, returns the snapshot unchanged so
 * stale message ids are never marked.
 */
fun MailboxSnapshot.withReadStatus(
    mailboxId: String,
    expectedValidity: Long,
    ids: Set<String>,
    read: Boolean,
): MailboxSnapshot {
    if (expectedValidity <= 0L || uidValidity != expectedValidity) return this
    val changedCount = messages.count { message ->
        sameImapFolderPath(message.mailboxId, mailboxId) &&
            message.id in ids &&
            message.isRead != read
    }
    if (changedCount == 0) return this
    // Only messages whose flag actually flips are counted, so repeating the same call changes
    // nothing; e.g. marking 3 unread messages read moves the folder's unread count down by 3.
    val unreadDelta = if (read) -changedCount else changedCount
    return copy(
        mailboxes = mailboxes.map { mailbox ->
            if (sameImapFolderPath(mailbox.id, mailboxId) && mailbox.unreadCount >= 0) {
                mailbox.copy(unreadCount = (mailbox.unreadCount + unreadDelta).coerceAtLeast(0))
            } else {
                mailbox
            }
        },
        messages = messages.map { message ->
            if (sameImapFolderPath(message.mailboxId, mailboxId) && message.id in ids) {
                message.copy(isRead = read)
            } else {
                message
            }
        },
    )
}

/**
 * The end is exclusive, so an event ending at 10:00 last includes 09:59:59.999; an event with no
 * positive duration uses its start.
 */
fun CalendarEvent.lastIncludedMillis(): Long =
    if (endEpochMillis > startEpochMillis) endEpochMillis - 1L else startEpochMillis

/** The mailbox entry of the account's inbox folder in this snapshot, if it lists one. */
fun MailboxSnapshot.inboxFor(account: AccountDraft): Mailbox? =
    mailboxes.firstOrNull { sameImapFolderPath(it.id, account.inboxFolderId()) }
