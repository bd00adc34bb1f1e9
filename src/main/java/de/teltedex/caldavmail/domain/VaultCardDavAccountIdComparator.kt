/*
 * Orders vault CardDAV accounts by ascending id, compared with compareValues.
 */
package de.teltedex.caldavmail.domain

internal class VaultCardDavAccountIdComparator : Comparator<VaultCardDavAccount> {
    override fun compare(a: VaultCardDavAccount, b: VaultCardDavAccount): Int {
        return compareValues(a.id, b.id)
    }
}
