/*
 * Persists a MorgaCloudSession as one string in SecureTextStorage under a fixed key. Each field is
 * written as its length, a colon and its text. save and clear increment the shared
 * morgaCloudSessionChanges counter, while saveDuringRefresh writes without incrementing it.
 * Decoding reads fields in the same order as encoding, so the two must change together.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update

class EncryptedMorgaCloudSessionStore(
    private val storage: SecureTextStorage
) : MorgaCloudSessionStore {
    override suspend fun load(): MorgaCloudSession? =
        storage.read(KEY)?.decodeSession()

    override suspend fun save(session: MorgaCloudSession) {
        saveDuringRefresh(session)
        morgaCloudSessionChanges.update { it + 1 }
    }

    override suspend fun saveDuringRefresh(session: MorgaCloudSession) {
        storage.write(KEY, session.encodeSession())
    }

    override suspend fun clear() {
        storage.delete(KEY)
        morgaCloudSessionChanges.update { it + 1 }
    }

    private fun MorgaCloudSession.encodeSession(): String = buildString {
        appendValue(VERSION)
        appendValue(userId)
        appendValue(email)
        appendValue(displayName)
        appendValue(deviceId)
        appendValue(accessToken)
        // When a prepared refresh token exists, this slot is left empty and both tokens follow as
        // two trailing fields.
        appendValue(refreshToken.takeUnless { preparedRefreshToken.isNotEmpty() }.orEmpty())
        appendValue(accessExpiresAtEpochMillis.toString())
        appendValue(refreshExpiresAtEpochMillis.toString())
        appendValue(accountPlan)
        if (preparedRefreshToken.isNotEmpty()) {
            appendValue(refreshToken)
            appendValue(preparedRefreshToken)
        }
    }

    private fun String.decodeSession(): MorgaCloudSession {
        var position = 0
        fun nextValue(): String {
            val separator = indexOf(':', position)
            // indexOf returns -1 when no colon remains, so this check fails.
            require(separator >= position) { "Der MOrga-Cloud-Speicher ist beschädigt." }
            val length = substring(position, separator).toIntOrNull()
                ?: error("Der MOrga-Cloud-Speicher ist beschädigt.")
            val start = separator + 1
            val end = start + length
            // For "3:abc" at position 0, the length is 3, start is 2 and end is 5.
            require(length >= 0 && end <= this.length) { "Der MOrga-Cloud-Speicher ist beschädigt." }
            position = end
            return substring(start, end)
        }

        require(nextValue() == VERSION) { "Nicht unterstützte MOrga-Cloud-Speicherversion." }
        val v1 = MorgaCloudSession(
            userId = nextValue(),
            email = nextValue(),
            displayName = nextValue(),
            deviceId = nextValue(),
            accessToken = nextValue(),
            refreshToken = nextValue(),
            accessExpiresAtEpochMillis = nextValue().toLong(),
            refreshExpiresAtEpochMillis = nextValue().toLong(),
            accountPlan = if (position < length) nextValue() else ""
        )
        // Without trailing fields, the refresh token read from the main slot is kept.
        if (position >= length) return v1
        return v1.copy(
            refreshToken = nextValue(),
            preparedRefreshToken = nextValue()
        )
    }

    private fun StringBuilder.appendValue(value: String) {
        // The length counts UTF-16 chars, which matches the substring indices used when decoding.
        append(value.length).append(':').append(value)
    }

    private companion object {
        const val KEY = "morga-cloud-session-v1"
        const val VERSION = "morga-cloud-session-v1"
    }
}
