/*
 * Decodes exchange-file bytes as strict UTF-8 on the default dispatcher, passes the text to a
 * caller's parser, and checks that a backup matches its source byte for byte.
 */
package de.teltedex.caldavmail.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> parseExchangeFile(
    bytes: ByteArray,
    invalidFileMessage: String,
    parse: (String) -> T,
): T =
    withContext(Dispatchers.Default) {
        try {
            parse(bytes.decodeToString(throwOnInvalidSequence = true))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (invalid: Exception) {
            throw IllegalArgumentException(invalidFileMessage, invalid)
        }
    }

internal fun verifyExchangeBackup(expected: ByteArray, actual: ByteArray) {
    check(expected.contentEquals(actual)) {
        "contacts.upgrade_backup_verification_failed"
    }
}
