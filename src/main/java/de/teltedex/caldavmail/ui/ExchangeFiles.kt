package de.teltedex.caldavmail.ui

interface ExchangeFiles {
    /**
     * Returns null when nothing was read; maxBytes bounds how much may be loaded.
     */
    suspend fun read(type: ExchangeFileType, maxBytes: Int): ByteArray?
    suspend fun write(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean

    /** Writes a file with verification; the default implementation is unsupported. */
    suspend fun writeVerified(
        type: ExchangeFileType,
        name: String,
        bytes: ByteArray,
    ): Boolean = throw UnsupportedOperationException("contacts.upgrade_backup_verification_failed")
}
