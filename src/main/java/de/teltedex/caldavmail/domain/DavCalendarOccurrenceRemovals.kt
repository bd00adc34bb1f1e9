/*
 * Bundles keyed occurrence removals with their document and exclusion dates.
 */
package de.teltedex.caldavmail.domain

class DavCalendarOccurrenceRemovals(
    val document: CalendarOriginalDocument,
    val members: Map<String, DavCalendarOccurrenceRemoval>,
    val exclusionDates: Set<String>,
)
