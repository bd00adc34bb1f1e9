/*
 * Sent-record value whose acknowledgement() builds a CollectionRecord, carrying formatVersion over
 * as minimumFormatVersion.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavSentRecord(
    val type: String,
    val id: String,
    val revision: Long,
    val version: Long,
    val formatVersion: Int,
) {
    fun acknowledgement() =
        CollectionRecord(type, id, "", revision, version, minimumFormatVersion = formatVersion)
}
