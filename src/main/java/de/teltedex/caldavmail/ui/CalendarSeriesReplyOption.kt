/*
 * Reply scopes for a recurring event, each holding a text key as its label.
 */
package de.teltedex.caldavmail.ui

enum class CalendarSeriesReplyOption(val label: String) {
    INSTANCE("calendar.recurring_scope_this"),
    FOLLOWING("calendar.reply_from_occurrence"),
    SERIES("calendar.recurring_scope_all"),
}
