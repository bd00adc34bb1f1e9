package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Pending targets always hide matching events; confirmed ones hide only until the revision
 * condition above passes.
 */
data class CalendarCancellationMask(
    val pending: Set<CalendarCancellationTarget> = emptySet(),
    val confirmed: Map<CalendarCancellationTarget, Long> = emptyMap(),
) {
    // A confirmed cancellation stays hidden until the event's etag passes the team revision,
    // or, without one, until the store revision reaches the revision recorded at removal.
    fun hides(event: CalendarEvent, storeRevision: Long): Boolean =
        pending.any { it.includes(event) } || confirmed.any { (target, removalRevision) ->
            target.includes(event) && target.teamRevision?.let { confirmedRevision ->
                (event.etag.toLongOrNull() ?: Long.MAX_VALUE) <= confirmedRevision
            } ?: (storeRevision < removalRevision)
        }
}
