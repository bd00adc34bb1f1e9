/*
 * Implements ExchangeFiles for the desktop: it gets a File from chooseDesktopExchangeFile, then
 * reads or writes that file on the IO dispatcher. A null choice cancels the operation, so read
 * returns null and the write methods return false. Reads enforce maxBytes twice, once by file
 * length and once by byte count. Both write methods share writeDocument and differ only in the
 * verify flag they pass on.
 */
package de.teltedex.caldavmail.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DesktopExchangeFiles : ExchangeFiles {
    override suspend fun read(type: ExchangeFileType, maxBytes: Int): ByteArray? {
        val file = choose(type) ?: return null
        return withContext(Dispatchers.IO) {
            // Rejects oversized files before opening them, so with maxBytes 100 a 150-byte file
            // throws without being read.
            if (file.length() > maxBytes) {
                throw IllegalArgumentException("Die Datei ist zu groß.")
            }
            // One extra byte detects files that grew after the size check.
            file.inputStream().use { it.readNBytes(maxBytes + 1) }
                .also { if (it.size > maxBytes) throw IllegalArgumentException("Die Datei ist zu groß.") }
        }
    }

    override suspend fun write(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean {
        return writeDocument(type, name, bytes, verify = false)
    }

    override suspend fun writeVerified(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean {
        return writeDocument(type, name, bytes, verify = true)
    }

    private suspend fun writeDocument(type: ExchangeFileType, name: String, bytes: ByteArray, verify: Boolean): Boolean {
        val file = choose(type, name) ?: return false;
        // Appends the type's extension unless the chosen name already has it, ignoring case: for
        // ics, a.ICS stays and a becomes a.ics.
        val target = if (file.extension.equals(type.extension, ignoreCase = true)) {
            file
        } else {
            File("${file.path}.${type.extension}")
        }
        withContext(Dispatchers.IO) { writeDesktopExchangeDocument(target.toPath(), bytes, verify) }
        return true;
    }

    private suspend fun choose(type: ExchangeFileType, saveName: String? = null): File? {
        return chooseDesktopExchangeFile(type.extension, saveName)
    }
}
