/*
 * Kinds of queued calendar change, persisted by enum name in the codec.
 */
package de.teltedex.caldavmail.domain

enum class CalendarMutationType {
    SAVE,
    DELETE,
    RESPOND,
    PROPOSE_TIME,
    MOVE_SERIES,
    RESPOND_SERIES_OCCURRENCE,
}
