/*
 * Sends a single prepared calendar mail through the default outbox by wrapping it in a one-element
 * list. It then hands the delivery result and the shared notice state to showCalendarMailDelivery.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.sendPreparedCalendarMail

// Versendet die vorbereitete Antwort-Mail auf einen Termin und zeigt das
// Versandergebnis an.
internal suspend fun respondToEventMail(
    mail: MailDraft,
    draft: AccountDraft,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
) {
    val delivery = defaultMailOutbox().sendPreparedCalendarMail(listOf(mail), draft, messageSender)
    showCalendarMailDelivery(calendarMailNotices, delivery)
}
