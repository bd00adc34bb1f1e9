package de.teltedex.caldavmail.domain

/**
 * One record from a pull page; formatVersion follows the cipher's version, or 1 when cipher is
 * null.
 */
data class MorgaSyncRecord(
    val type: String,
    val id: String,
    val revision: Long,
    val deleted: Boolean,
    val cipher: MorgaVaultCipher?,
    val formatVersion: Int = cipher?.formatVersion ?: 1,
    /** ID der geteilten Kartei oder null für private Karten. */
    val collectionId: String? = null
)
