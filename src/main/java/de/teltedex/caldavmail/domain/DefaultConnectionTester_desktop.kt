/*
 * Connects the domain layer's account interfaces to JVM implementations and converts values
 * between domain models and the protocol package. The factory functions each return a new
 * JVM-backed implementation. The extension functions map protocol results (message content,
 * mailboxes, snapshots, headers, connection checks) into domain models, and map account and mail
 * drafts into protocol settings and drafts. Enums cross the boundary by name through valueOf, so
 * paired enums must keep matching constant names, or valueOf throws IllegalArgumentException. The
 * inbox observer and folder manager build fresh protocol settings from the account on every call.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.ConnectionCheck
import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.ImapFolderService
import de.teltedex.caldavmail.protocol.ImapInboxMonitor
import de.teltedex.caldavmail.protocol.MailSnapshot
import de.teltedex.caldavmail.protocol.MailboxInfo
import de.teltedex.caldavmail.protocol.MessageContent
import de.teltedex.caldavmail.protocol.MessageHeader
import de.teltedex.caldavmail.protocol.ReadableMailAddresses

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

fun defaultConnectionTester(): AccountConnectionTester = JvmAccountConnectionTester()

fun defaultCalendarDiscovery(): AccountCalendarDiscovery = JvmAccountCalendarDiscovery()

fun defaultMailboxReader(): AccountMailboxReader = JvmAccountMailboxReader()

fun defaultMessageContentReader(): AccountMessageContentReader = JvmAccountMessageContentReader()

fun defaultMessageCacheSynchronizer(): AccountMessageCacheSynchronizer = JvmAccountMessageCacheSynchronizer()

fun defaultMessageActionExecutor(): AccountMessageActionExecutor = JvmAccountMessageActionExecutor()

fun defaultMessageSender(): AccountMessageSender = JvmAccountMessageSender()

internal fun MessageContent.toDomain(): LoadedMessageContent {
    // Every inline resource is saved through saveRenderImage under its key before the mapping.
    // Each save is wrapped in runCatching, so a failed save is dropped and the conversion still
    // returns content.
    inlineResources.forEach { resource ->
        runCatching {
            WindowsStorageEnvironment.saveRenderImage(resource.key, resource.mimeType, resource.bytes)
        }
    }
    // The header details are filled by calling the protocol header accessors one by one.
    val headerDetails =
        MailHeaderDetails(
            from = headers.from(),
            to = headers.to(),
            cc = headers.cc(),
            date = headers.date(),
            subject = headers.subject(),
            replyTo = headers.replyTo(),
            messageId = headers.messageId(),
            replyReferences = headers.replyReferences()
        )
    // For an invitation, showAs is mapped by name only when the request is actionable and is null
    // otherwise. recurrenceTimeZoneId is worked out by CalendarMailDavService from the whole
    // invitation, not copied from a field.
    return LoadedMessageContent(
        text = text,
        convertedFromHtml = isConvertedFromHtml,
        truncated = isTruncated,
        attachments =
            attachments.map { item ->
                AttachmentSummary(
                    partId = item.partId,
                    fileName = item.fileName,
                    mimeType = item.mimeType,
                    size = item.size,
                    inline = item.isInline
                )
            },
        invitation =
            invitation?.let { invitation ->
                CalendarInvitationDetails(
                    method = invitation.method,
                    uid = invitation.uid,
                    sequence = invitation.sequence,
                    summary = invitation.summary,
                    description = invitation.description,
                    location = invitation.location,
                    organizer = invitation.organizer,
                    attendees = invitation.attendees,
                    startEpochMillis = invitation.startEpochMillis,
                    endEpochMillis = invitation.endEpochMillis,
                    timeZoneId = invitation.timeZoneId,
                    recurrenceRule = invitation.recurrenceRule,
                    recurrenceId = invitation.recurrenceId,
                    periodLabel = invitation.periodLabel,
                    actionable = invitation.isActionableRequest,
                    recurrenceTimeZoneId = CalendarMailDavService.recurrenceTimeZone(invitation),
                    showAs = if (invitation.isActionableRequest) CalendarShowAs.valueOf(invitation.showAs.name) else null,
                    rawCalendar = invitation.rawCalendar,
                    allDay = invitation.isAllDay
                )
            },
        html = html,
        senderAddress = senderAddress,
        recipientAddresses = recipientAddresses,
        headers = headerDetails
    )
}

/**
 * Each parsed address keeps its display name and address; the parser decides what happens to
 * malformed or empty input.
 */
fun parseOutgoingRecipients(value: String): List<MailRecipient> =
    ReadableMailAddresses.parse(value)
        .map { MailRecipient(name = it.name(), address = it.address()) }

/**
 * The branch order matters: Google mail is checked first, then Microsoft with OAuth2, and only
 * other accounts use the manually entered hosts and credentials.
 */
internal fun AccountDraft.toProtocolSettings(): ConnectionSettings = when {
    usesGoogleMail() -> googleConnectionSettings()
    provider == AccountProvider.MICROSOFT && authentication == AccountAuthentication.OAUTH2 -> microsoftConnectionSettings()
    else -> {
        val credentials = resolvedConnectionCredentials()
        // Blank hosts fall back to "localhost", and ports outside 1..65535 fall back to defaults.
        // For example, imapPort 0 becomes 993, smtpPort 70000 becomes 465, and smtpPort 587 is
        // kept. Mailbox override keys and both TLS modes are converted by enum name.
        ConnectionSettings(
            credentials.emailAddress,
            credentials.mailUsername,
            credentials.mailPassword,
            imapHost.ifBlank { "localhost" },
            imapPort.takeIf { it in 1..65535 } ?: 993,
            smtpHost.ifBlank { "localhost" },
            smtpPort.takeIf { it in 1..65535 } ?: 465,
            calendarUrl,
            credentials.calendarUsername,
            credentials.calendarPassword,
            mailboxOverrides.mapKeys { entry ->
                de.teltedex.caldavmail.protocol.MailboxRole.valueOf(entry.key.name)
            },
            de.teltedex.caldavmail.protocol.MailTlsMode.valueOf(imapTlsMode.name),
            de.teltedex.caldavmail.protocol.MailTlsMode.valueOf(smtpTlsMode.name)
        )
    }
}

internal fun ConnectionCheck.toState(): ConnectionCheckState =
    ConnectionCheckState(success = isSuccess, detail = detail, statusCode = statusCode)

/**
 * The protocol role is converted by constant name, so the two enums must declare the same names.
 */
private fun de.teltedex.caldavmail.protocol.MailboxRole.toDomainRole(): MailboxRole = MailboxRole.valueOf(name)

fun defaultMailDraftRepository(): AccountMailDraftRepository = JvmMailDraftRepository()

/**
 * The arguments are positional, so their order must match the Draft constructor's parameter order
 * exactly.
 */
internal fun MailDraft.toProtocolDraft() =
    ImapDraftService.Draft(
        id,
        to,
        cc,
        bcc,
        subject,
        body,
        remoteMailboxId,
        remoteUid,
        encodedMime,
        bodyHtml,
        inReplyTo,
        references,
        remoteUidValidity,
        fromAlias
    )

/**
 * Because the declared type is StateFlow, callers get a read-only view, and nothing here changes
 * its value from true.
 */
val foregroundMailPolling: StateFlow<Boolean> =
    MutableStateFlow(true)

/**
 * Each collection creates its own monitor. Every change callback emits Unit with trySend, which
 * does not suspend. When the collector cancels, awaitClose closes the monitor, and the last
 * argument passes whether scheduled mail sync is enabled.
 */
fun observeInboxChanges(account: AccountDraft): Flow<Unit> = callbackFlow {
    val monitor = ImapInboxMonitor(
        account.toProtocolSettings(),
        { trySend(Unit) },
        account.hasScheduledMailSync()
    )
    awaitClose(monitor::close)
}

/**
 * The mailbox full name is used as the domain id, so later calls must identify the folder by its
 * full name.
 */
internal fun MailboxInfo.toDomainMailbox(): Mailbox =
    Mailbox(
        id = fullName,
        displayName = displayName,
        unreadCount = unreadCount,
        role = role.toDomainRole(),
        hierarchyDelimiter = hierarchyDelimiter,
        selectable = isSelectable
    )

internal fun MailSnapshot.toDomainSnapshot(): MailboxSnapshot =
    MailboxSnapshot(
        mailboxes = mailboxes.map(MailboxInfo::toDomainMailbox),
        messages = messages.map(MessageHeader::toDomainSummary),
        uidValidity = uidValidity,
        uidNext = uidNext
    )

/**
 * The message UID becomes the domain id, so the id is only meaningful together with mailboxId.
 */
internal fun MessageHeader.toDomainSummary(): MailMessageSummary =
    MailMessageSummary(
        id = uid,
        mailboxId = mailboxId,
        senderName = senderName,
        senderAddress = senderAddress,
        subject = subject,
        preview = preview,
        receivedAtEpochMillis = receivedAtEpochMillis,
        isRead = isRead,
        isStarred = isStarred,
        hasAttachments = this.hasAttachments(),
        recipientAddresses = recipientAddresses,
        attachmentBytes = attachmentBytes,
        displayAtEpochMillis = displayAtEpochMillis
    )

fun defaultFolderManager(): AccountFolderManager = object : AccountFolderManager {
    // The work runs on the IO dispatcher, and validation runs first so an invalid request throws
    // before any server connection. RENAME and MOVE both map to the protocol RENAME action, with
    // sourceId and targetId passed through unchanged.
    override suspend fun execute(account: AccountDraft, request: MailFolderRequest) = withContext(Dispatchers.IO) {
        validateMailFolderRequest(account, request)
        val action = when (request.action) {
            MailFolderAction.CREATE -> ImapFolderService.Action.CREATE
            MailFolderAction.RENAME, MailFolderAction.MOVE -> ImapFolderService.Action.RENAME
            MailFolderAction.DELETE -> ImapFolderService.Action.DELETE
            MailFolderAction.EMPTY -> ImapFolderService.Action.EMPTY
        }
        // A new ImapFolderService and new settings are created for every request, so no connection
        // state is kept between calls.
        ImapFolderService().execute(account.toProtocolSettings(), action, request.sourceId, request.targetId)
    }
}
