/*
 * Sorts local series masters ahead of other events, because false sorts before true and the
 * negated flags put masters first.
 */
package de.teltedex.caldavmail.domain

/** Lokale Serienmaster kommen vor allen anderen Terminen. */
private class LocalSeriesMasterFirstComparator : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int {
        val aIsSeriesMaster = a.isLocalSeriesMaster()
        val bIsSeriesMaster = b.isLocalSeriesMaster()
        return compareValues(!aIsSeriesMaster, !bIsSeriesMaster)
    }
}
