package de.teltedex.caldavmail.domain

/**
 * Orders accounts by id alone via compareValues, so a null id sorts first.
 */
private object VaultCardDavAccountIdComparator : Comparator<VaultCardDavAccount> {
    override fun compare(
        a: VaultCardDavAccount,
        b: VaultCardDavAccount,
    ): Int = compareValues(a.id, b.id)
}
