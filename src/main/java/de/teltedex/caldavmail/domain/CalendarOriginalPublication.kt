/*
 * Pairs a remote reference to a published original with its file ids.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalPublication(
    val reference: CalendarOriginalRemoteReference,
    val fileIds: List<String>,
)
