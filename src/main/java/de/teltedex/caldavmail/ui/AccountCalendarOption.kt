/*
 * Pairs an account email with a calendar collection as one selectable option.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.calendarSelectionId

data class AccountCalendarOption(
    val accountEmail: String,
    val calendar: CalendarCollection,
    val explicitId: String? = null
) {
    /**
     * Uses explicitId when non-null; otherwise derives the id from the email and calendar URL.
     */
    val id: String
        get() = explicitId ?: calendarSelectionId(accountEmail, calendar.url)
}
