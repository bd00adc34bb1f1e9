/*
 * Orders map entries ascending by their String keys, as in "a" before "b".
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.compareValues

class DavDeviceCalendarPushPayloadEncodeLambda29SortedByKey1<T> : Comparator<T> {
    /**
     * A null or non-String key, or a non-entry, throws on the cast.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
