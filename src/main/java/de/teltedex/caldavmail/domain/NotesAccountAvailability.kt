/*
 * Tracks which notes accounts are switched off, as a set of trimmed lowercase names, and filters
 * account maps or selections down to the rest. Changes return a new copy, and encode and decode
 * round-trip the set through a versioned field list.
 */
package de.teltedex.caldavmail.domain

/** Notes account availability. Accounts not listed in [excluded] are available. */
data class NotesAccountAvailability(val excluded: Set<String> = emptySet()) {
    fun isAvailable(account: String): Boolean = account.trim().lowercase() !in excluded
    fun <T> filterAccounts(accounts: Map<String, T>): Map<String, T> = accounts.filterKeys(::isAvailable)
    fun filterSelection(accounts: Set<String>): Set<String> = accounts.filterTo(linkedSetOf(), ::isAvailable)
    fun withAvailable(account: String, available: Boolean): NotesAccountAvailability {
        val key = account.trim().lowercase()
        // Blank names throw here, since they would trim to an empty key.
        require(key.isNotEmpty())
        return copy(excluded = if (available) excluded - key else excluded + key)
    }
    fun encode(): String = CollectionFields.encode("notes-account-availability-v1", *excluded.sorted().toTypedArray())

    companion object {
        fun decode(raw: String?): NotesAccountAvailability {
            if (raw.isNullOrEmpty()) return NotesAccountAvailability()
            val values = CollectionFields.decode(raw)
            // Input whose first field is not the version tag throws instead of loading as an empty
            // set.
            require(values.firstOrNull() == "notes-account-availability-v1")
            return NotesAccountAvailability(values.drop(1).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet())
        }
    }
}
