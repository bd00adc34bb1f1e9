package de.teltedex.caldavmail.domain

/**
 * How the calendar for a meeting invitation is chosen.
 *
 * - [ALWAYS_USE_SELECTED]: every invitation is stored in the selected calendar without asking.
 * - [ASK_EVERY_TIME]: the user picks a calendar for each invitation.
 */
enum class InvitationCalendarMode {
    /**
     * Default-like choice; order matters if ordinal values are persisted.
     */
    ALWAYS_USE_SELECTED,
    ASK_EVERY_TIME,
}
