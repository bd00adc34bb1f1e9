/*
 * Holds one part's byte size and its digest string for a manifest.
 */
package de.teltedex.caldavmail.domain

internal data class CalendarOriginalPart(val size: Int, val digest: String)
