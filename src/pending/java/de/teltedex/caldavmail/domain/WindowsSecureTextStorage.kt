package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.EncryptedTextStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves every blocking store call onto the IO dispatcher.
 */
internal class WindowsSecureTextStorage(
    private val store: EncryptedTextStore,
) : SecureTextStorage {
    override suspend fun read(name: String): String? = withContext(Dispatchers.IO) {
        store.read(name)
    }

    override suspend fun write(name: String, value: String) {
        withContext(Dispatchers.IO) {
            store.write(name, value)
        }
    }

    override suspend fun delete(name: String) {
        withContext(Dispatchers.IO) {
            store.delete(name)
        }
    }
}
