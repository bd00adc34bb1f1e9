package de.teltedex.caldavmail.domain

/**
 * One local change to push; expectedRevision is the revision it was based on. formatVersion
 * defaults to the cipher's, or 1 without one.
 */
data class MorgaSyncChange(
    val type: String,
    val id: String,
    val expectedRevision: Long,
    val deleted: Boolean,
    val cipher: MorgaVaultCipher?,
    val formatVersion: Int = cipher?.formatVersion ?: 1,
    val collectionId: String? = null,
    /** Optionale Anhangreferenzen für atomaren Upload; null, wenn nicht gesetzt. */
    val fileIds: List<String>? = null
)
