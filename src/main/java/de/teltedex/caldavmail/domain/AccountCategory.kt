/*
 * Separates accounts carrying mail and calendars from calendar-only accounts.
 */
package de.teltedex.caldavmail.domain

enum class AccountCategory {
    MAIL_AND_CALENDAR,
    CALENDAR_ONLY,
}
