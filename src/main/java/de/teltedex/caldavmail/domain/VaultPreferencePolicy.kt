/*
 * Saves, per user, which preferences stay local and which follow the vault. Both are written as
 * one string: two comma-joined name lists split by a pipe, under a key hashed from the user id.
 */
package de.teltedex.caldavmail.domain

data class VaultPreferencePolicy(
    val local: Set<VaultPreference> = emptySet(),
    val followVault: Set<VaultPreference> = emptySet()
) {
    suspend fun save(store: PreferencesStore, userId: String) {
        store.saveUiValue(
            storageKey(userId),
            "${local.joinToString(",")}|${followVault.joinToString(",")}"
        )
    }

    companion object {
        private fun storageKey(userId: String) =
            "vault-preferences-${secureStorageKeyHash(userId)}"

        suspend fun load(store: PreferencesStore, userId: String): VaultPreferencePolicy {
            val fields = store.loadUiValue(storageKey(userId)).orEmpty().split('|')
            // Names that match no entry are dropped, so a missing value yields empty sets, and
            // LinkedHashSet keeps the saved order.
            fun keys(index: Int) = fields.getOrNull(index).orEmpty()
                .split(',')
                .mapNotNullTo(LinkedHashSet()) { name ->
                    VaultPreference.entries.firstOrNull { it.name == name }
                }
            return VaultPreferencePolicy(local = keys(0), followVault = keys(1))
        }
    }
}
