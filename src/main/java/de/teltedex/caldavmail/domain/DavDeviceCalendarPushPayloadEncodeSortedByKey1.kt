/*
 * Compares map entries by String key in natural ascending order.
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.compareValues

class DavDeviceCalendarPushPayloadEncodeSortedByKey1<T> : Comparator<T> {
    /**
     * Each argument must be a Map.Entry with a non-null String key, else the cast throws.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
