/*
 * Publishes a text payload as an encrypted calendar attachment whose reference is derived from the
 * payload, a scope and the key, then reads it back to confirm it. publish derives the reference
 * with id, uploads only when no attachment with that reference exists, then always calls fetch.
 * fetch checks the returned vault reference and ciphertext length, decrypts with the same key and
 * recomputes the reference from the plaintext. id joins the caller's scope with identityScope and
 * accepts only 64 lowercase hex characters.
 */
package de.teltedex.caldavmail.domain

internal class CalendarAuthenticatedFileSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val identityScope: String,
) {
    suspend fun publish(data: String, scope: String): String {
        val id = id(data, scope)
        // An existing attachment is reused as-is, because the reference depends only on payload,
        // scope and key.
        if (!service.hasCalendarAttachment(session, id)) {
            val encrypted = service.encryptVault(id, data, key)
            require(encrypted.vaultId == id)
            service.putCalendarAttachment(session, id, encrypted)
        }
        // Read the attachment back to verify it matches the published data.
        fetch(id, scope, data.encodeToByteArray().size)
        return id
    }

    suspend fun fetch(id: String, scope: String, maxEncodedBytes: Int): String {
        val remote = service.getCalendarAttachment(session, id)
        require(remote.vaultId == id)
        // Base64 length bound for maxEncodedBytes of payload.
        require(remote.cipherText.length <= ((maxEncodedBytes + 2) / 3 * 4))
        val plaintext = service.openVaultWithKey(
            MorgaRemoteVault(remote, 0L, "", emptyList()),
            key,
        ).plaintext
        // Recomputing the reference from the decrypted text ties the file to this key, scope and
        // reference.
        require(plaintext.length <= maxEncodedBytes && id(plaintext, scope) == id) {
            "Die Kalenderdatei stimmt nicht mit Schlüssel, Namespace und Referenz überein."
        }
        return plaintext
    }

    suspend fun id(data: String, scope: String): String =
        service.calendarAttachmentId("$scope:$identityScope", data, key).also {
            require(it.matches(Regex("[a-f0-9]{64}")))
        }
}
