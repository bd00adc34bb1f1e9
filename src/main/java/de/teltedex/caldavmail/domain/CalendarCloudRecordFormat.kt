/*
 * A stored cloud format entry; the init rejects version 1 and negative revisions.
 */
package de.teltedex.caldavmail.domain

data class CalendarCloudRecordFormat(
    val minimumVersion: Int,
    val revision: Long
) {
    init {
        require(minimumVersion in 2..UShort.MAX_VALUE.toInt() && revision >= 0)
    }
}
