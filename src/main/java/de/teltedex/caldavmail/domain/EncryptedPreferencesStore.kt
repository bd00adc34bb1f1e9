/*
 * Stores MailPreferences in SecureTextStorage, with the user time zone kept under its own key and
 * laid over the decoded preferences on load. All writes run under one Mutex held in the companion
 * object, so every instance shares it, and saveIfUnchanged acts as a compare-and-set. Each write
 * signals vaultSyncRequests, and a stored zone change also increments userTimeZoneChanges.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedPreferencesStore(
    private val storage: SecureTextStorage
) : PreferencesStore {
    override suspend fun load(): MailPreferences {
        val preferences = storage.read(PreferencesKey)
            ?.let(StorageCodec::decodePreferences)
            ?: MailPreferences()
        // The separate zone key always wins over any zone decoded from the preferences blob.
        return preferences.copy(
            userTimeZone = decodeUserTimeZone(storage.read(UserTimeZoneKey))
        )
    }

    override suspend fun save(preferences: MailPreferences) {
        mutationMutex.withLock {
            // Plain saves leave the zone key untouched, because updateZone defaults to false.
            write(preferences)
        }
    }

    override suspend fun saveIfUnchanged(
        expected: MailPreferences,
        replacement: MailPreferences
    ): Boolean = mutationMutex.withLock {
        // The value is re-read inside the lock, so a concurrent write makes this return false
        // instead of being overwritten.
        if (load() != expected) return@withLock false
        if (expected != replacement) {
            write(replacement, updateZone = true)
        }
        true
    }

    // The time zone is stored separately and only rewritten when requested and actually changed.
    private suspend fun write(preferences: MailPreferences, updateZone: Boolean = false) {
        val previousZone = decodeUserTimeZone(storage.read(UserTimeZoneKey))
        val storeZone = updateZone && previousZone != preferences.userTimeZone
        val encodedZone = if (storeZone) {
            // This check runs before any write, so if it throws, both keys stay unchanged.
            check(!previousZone.unreadable && !preferences.userTimeZone.unreadable) {
                "settings.user_time_zone_unreadable"
            }
            encodeUserTimeZone(preferences.userTimeZone)
        } else {
            null
        }
        storage.write(PreferencesKey, StorageCodec.encodePreferences(preferences))
        if (encodedZone == null) {
            vaultSyncRequests.tryEmit(Unit)
        } else {
            storage.write(UserTimeZoneKey, encodedZone)
            userTimeZoneChanges.value += 1
            vaultSyncRequests.tryEmit(Unit)
        }
    }

    override suspend fun loadUiValue(name: String): String? = storage.read(
        "ui-${name.filter { it.isLetterOrDigit() || it == '-' }}"
    )

    override suspend fun saveUiValue(name: String, value: String) {
        // The name is filtered the same way as in loadUiValue, so "a.b" reads and writes "ui-ab".
        storage.write("ui-${name.filter { it.isLetterOrDigit() || it == '-' }}", value)
    }

    private companion object {
        const val PreferencesKey = "preferences"
        const val UserTimeZoneKey = "ui-user-time-zone-v1"
        val mutationMutex = Mutex()
    }
}
