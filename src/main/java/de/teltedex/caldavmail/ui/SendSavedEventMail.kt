/*
 * Forwards a saved event to sendEventMail and takes the previous version from the draft's
 * original. The invitation account may be null and is passed on unchecked, unlike the team path,
 * which requires one.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent

// Versendet nach dem Speichern eines Termins die zugehoerige Termin-Mail.
internal suspend fun sendSavedEventMail(
    edit: CalendarEventEdit,
    draft: CalendarEventDraft,
    saved: CalendarEvent,
    invitationAccount: AccountDraft?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
) {
    sendEventMail(noInvitationAccountText, messageSender, calendarMailNotices, edit, draft.original, saved, invitationAccount)
}
