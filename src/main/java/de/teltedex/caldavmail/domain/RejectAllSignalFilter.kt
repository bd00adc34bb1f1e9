/*
 * Supplies a signal filter that ignores all three inputs and always returns false.
 */
package de.teltedex.caldavmail.domain

internal suspend fun rejectAllSignals(
    target: TeamInvitationTarget,
    sender: String,
    signal: CalendarMailSignal
): Boolean = false
