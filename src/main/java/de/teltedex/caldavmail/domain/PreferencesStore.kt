package de.teltedex.caldavmail.domain

interface PreferencesStore {
    suspend fun load(): MailPreferences
    suspend fun save(preferences: MailPreferences)

    /**
     * Persist [replacement] only when the currently stored preferences still
     * equal [expected].
     */
    suspend fun saveIfUnchanged(expected: MailPreferences, replacement: MailPreferences): Boolean {
        // Load and save are separate calls, so a write between them can still be overwritten.
        val current = load()
        // Data class equality compares every field, so any changed preference aborts the save.
        if (current != expected) return false
        save(replacement)
        return true
    }

    /** Optional UI state; by default nothing is stored. */
    suspend fun loadUiValue(name: String): String? = null
    /**
     * The default drops the value, so loadUiValue keeps returning null unless overridden.
     */
    suspend fun saveUiValue(name: String, value: String) = Unit
}
