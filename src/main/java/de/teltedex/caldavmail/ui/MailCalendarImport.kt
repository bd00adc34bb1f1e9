/*
 * Decides whether a mail attachment can be imported as a calendar file, wraps it as an iCalendar
 * exchange file with size limits, and shows the import UI. calendarImportAttachment picks the
 * attachment. mailCalendarExchangeFile turns it into a file whose reader enforces a byte limit.
 * MailCalendarImportDialog passes that file to CalendarExchangeSettings, limited to the expected
 * event UID. Depending on the account settings, the UI either imports automatically or waits in a
 * modal dialog for a choice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AttachmentSummary
import de.teltedex.caldavmail.domain.CalendarInvitationDetails

// Only plain published invitations with exactly one calendar attachment can be imported.
internal fun calendarImportAttachment(
    invitation: CalendarInvitationDetails,
    attachments: List<AttachmentSummary>,
): AttachmentSummary? {
    // A blank or PUBLISH method (any case or spacing) passes this check, while "request" becomes
    // "REQUEST" and blocks import. A blank UID or an end before the start also blocks it.
    val actionable = invitation.actionable ||
        invitation.method.trim().uppercase() !in setOf("", "PUBLISH") ||
        invitation.uid.isBlank() ||
        invitation.endEpochMillis < invitation.startEpochMillis
    if (actionable) return null
    // Returns null when no attachment matches or when two or more match. A MIME type of
    // "text/calendar; charset=utf-8" matches because parameters are dropped before comparing.
    return attachments.singleOrNull { attachment ->
        !attachment.inline && (
            attachment.fileName.endsWith(".ics", ignoreCase = true) ||
                attachment.mimeType.substringBefore(';').trim()
                    .equals("text/calendar", ignoreCase = true)
            )
    }
}

/**
 * Size is checked twice. The declared size is checked first, skipped when it is unknown (0 or
 * less) or when there is no limit. The bytes actually read are checked next. For example, size 0,
 * limit 1000 and 2000 bytes read fail the second require.
 */
internal fun mailCalendarExchangeFile(
    attachment: AttachmentSummary,
    tooLargeMessage: String,
    read: suspend () -> ByteArray,
): ExternalExchangeFile = ExternalExchangeFile(
    type = ExchangeFileType.ICALENDAR,
    displayName = { attachment.fileName },
    read = { maxBytes ->
        require(attachment.size <= 0 || maxBytes == null || attachment.size <= maxBytes) { tooLargeMessage }
        val bytes = read()
        require(maxBytes == null || bytes.size <= maxBytes) { tooLargeMessage }
        bytes
    },
)

@Composable
fun MailCalendarImportDialog(
    attachment: AttachmentSummary,
    account: AccountDraft,
    expectedUid: String,
    read: suspend () -> ByteArray,
    onClose: () -> Unit,
    onImported: () -> Unit = {},
) {
    val i18n = LocalMorgaI18n.current
    val settings = remember(account) { mailCalendarImportSettings(account) }
    // The file is rebuilt only when the attachment changes, so the read lambda and message from
    // that composition stay in use.
    val file = remember(attachment) {
        mailCalendarExchangeFile(
            attachment,
            i18n.text("invitation.attachment_too_large"),
            read,
        )
    }
    val importContent: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (settings.allowSelection) {
                Text(tr("invitation.import_only_help"))
            }
            // Consuming the file closes the UI.
            CalendarExchangeSettings(
                compact = true,
                accounts = settings.accounts,
                calendars = settings.calendars,
                externalFile = file,
                onExternalFileConsumed = onClose,
                initialImportAccountId = settings.initialCalendarId,
                allowAccountSelection = settings.allowSelection,
                allowedImportAccountIds = settings.allowedSourceIds,
                allowCalDavImport = settings.allowCalDavImport,
                importOnlyEventUid = expectedUid,
                importActionLabel = tr("invitation.import_calendar"),
                autoImport = !settings.allowSelection,
                onImported = { result ->
                    onImported()
                    if (!settings.allowSelection && result.imported > 0) onClose()
                },
                onMessage = {},
            )
        }
    }
    // Without account selection, the content is rendered directly with autoImport on, so no dialog
    // appears.
    if (!settings.allowSelection) {
        importContent()
        return
    }
    // Back press, outside clicks and dismiss requests are all ignored, so only the import flow's
    // callbacks close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(tr("nav.calendar")) },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        text = importContent,
    )
}
