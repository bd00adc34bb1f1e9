/*
 * Groups a scope, text, previous reference, optional reusable document, triple-keyed components
 * and a time zone string.
 */
package de.teltedex.caldavmail.domain

internal data class OriginalConflictPlan(
    val scope: OriginalConflictScope,
    val text: String,
    val previous: CalendarOriginalReference,
    val reusable: CalendarOriginalDocument?,
    val components: Map<Triple<String, String, Boolean>, CalendarOriginalComponent>,
    val interpretationTimeZone: String
)
