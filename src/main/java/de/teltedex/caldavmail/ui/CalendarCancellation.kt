/*
 * Maps each set flag of a mail delivery to a notice text key, in fixed order; with no flag set the
 * list is empty.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarMailDelivery

fun CalendarMailDelivery.noticeKeys(): List<String> = buildList {
    if (invalid) add("calendar.mail_invalid")
    if (reviewRequired) add("calendar.mail_review_required")
    if (queued) add("calendar.mail_queued")
    if (sentCopyPending) add("calendar.mail_sent_copy_pending")
}
