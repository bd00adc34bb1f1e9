/*
 * Exception that carries candidate events when no occurrence matches.
 */
package de.teltedex.caldavmail.domain

class CalendarCancellationNotFound(
    val candidates: List<CalendarEvent>,
) : IllegalStateException("No matching calendar occurrence was found.")
