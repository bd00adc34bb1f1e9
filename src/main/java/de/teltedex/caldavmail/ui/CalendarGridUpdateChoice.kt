package de.teltedex.caldavmail.ui

/**
 * Outcome options for applying a time change in the calendar grid.
 */
enum class CalendarGridUpdateChoice {
    SAVE_ONLY,
    SEND_UPDATE,
    CANCEL,
}
