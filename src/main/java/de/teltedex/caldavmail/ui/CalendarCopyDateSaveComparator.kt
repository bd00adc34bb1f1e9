/*
 * Sorts strings in ascending order by the value calendarDatePickerMillis returns for each,
 * compared with compareValues.
 */
package de.teltedex.caldavmail.ui

import kotlin.comparisons.compareValues

internal class CalendarCopyDateSaveComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(calendarDatePickerMillis(a), calendarDatePickerMillis(b))
    }
}
