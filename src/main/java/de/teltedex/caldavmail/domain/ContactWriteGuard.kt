package de.teltedex.caldavmail.domain

/**
 * Checked right before a contact is written to or deleted from its source; a failed check throws
 * and the write does not happen.
 */
internal fun interface ContactWriteGuard {
    /**
     * Returning normally lets the write proceed; any exception stops it.
     */
    suspend fun checkWrite()
}
