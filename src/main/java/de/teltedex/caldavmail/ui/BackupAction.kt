/*
 * Binds files and label to backupBytes, yielding a suspend callback.
 */
package de.teltedex.caldavmail.ui

/**
 * Each call forwards its bytes and returns backupBytes' Boolean unchanged.
 */
private fun backupAction(files: ExchangeFiles, label: String): suspend (ByteArray) -> Boolean =
    { bytes -> backupBytes(files, label, bytes) }
