/*
 * Ranks map entries by String key, smallest key first.
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.compareValues

class DavDeviceCalendarPushPayloadEncodeSortedByKey2<T> : Comparator<T> {
    /**
     * Casts fail, and compare throws, for non-entries or null or non-String keys.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
