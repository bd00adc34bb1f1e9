/*
 * True once count equals or exceeds requested, for example 5 of 5.
 */
package de.teltedex.caldavmail.ui

internal fun isRequestedCountReached(count: Int, requested: Int): Boolean =
    count >= requested
