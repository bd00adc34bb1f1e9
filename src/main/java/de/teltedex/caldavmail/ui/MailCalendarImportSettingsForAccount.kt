/*
 * Builds the calendar import settings for one mail account. Accounts whose default new-event
 * calendar email is the local marker get a single preselected source id and no CalDAV import. All
 * other accounts list their writable invitation calendars as options. Option ids come from
 * calendarSelectionId, and the allowed ids are exactly the option ids.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.InvitationCalendarMode
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.accountLabel
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.writableInvitationCalendars

internal fun mailCalendarImportSettings(account: AccountDraft): MailCalendarImportSettings {
    val allowSelection = account.invitationCalendarMode == InvitationCalendarMode.ASK_EVERY_TIME
    // This local branch returns early, so the account's CalDAV calendars are never listed for it.
    if (account.defaultNewEventCalendarAccountEmail == "@morga.local") {
        val defaultSourceId = account.defaultNewEventCalendarUrl.ifBlank {
            account.defaultInvitationCalendarUrl
        }.let { configured ->
            configured
                .takeIf { it.isNotBlank() && it != "morga://local" }
                ?: defaultCalendarFileSourceId
        }
        return MailCalendarImportSettings(
            accounts = emptyList(),
            calendars = emptyList(),
            initialCalendarId = if (allowSelection) null else defaultSourceId,
            allowSelection = allowSelection,
            allowedSourceIds = null,
            allowCalDavImport = false,
        )
    }
    // A blank invitation URL falls back to calendarUrl, and this value is matched against option
    // URLs below.
    val defaultCalendarUrl = account.defaultInvitationCalendarUrl.ifBlank { account.calendarUrl }
    val calendars = account.writableInvitationCalendars().ifEmpty {
        // The synthetic collection is added only when no collections are known at all. If
        // collections exist but none is writable, the result stays empty.
        if (account.calendarCollections.isEmpty() && account.calendarUrl.isNotBlank()) {
            listOf(CalendarCollection(account.calendarUrl, account.accountLabel()))
        } else {
            emptyList()
        }
    }
    // Selection ids use this configured email unless it is blank or "@device.local", in which case
    // accountKey is used. The accountEmail shown in each option is always accountKey.
    val defaultCalendarAccount = account.defaultNewEventCalendarAccountEmail
        .takeIf { it.isNotBlank() && it != "@device.local" }
    val calendarAccount = defaultCalendarAccount ?: account.accountKey()
    val options = calendars.map { calendar ->
        AccountCalendarOption(
            accountEmail = account.accountKey(),
            calendar = calendar,
            explicitId = calendarSelectionId(calendarAccount, calendar.url),
        )
    }
    // Null when no option's URL equals the default, so nothing is preselected.
    val defaultSelectionId = options.firstOrNull { it.calendar.url == defaultCalendarUrl }?.id
    // ASK_EVERY_TIME means the user chooses, so no initial calendar is set.
    return MailCalendarImportSettings(
        accounts = listOf(account),
        calendars = options,
        initialCalendarId = if (allowSelection) null else defaultSelectionId,
        allowSelection = allowSelection,
        allowedSourceIds = options.mapTo(HashSet()) { it.id },
        allowCalDavImport = true,
    )
}
