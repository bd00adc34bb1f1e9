/*
 * Contact upgrade operations on items and on backup bytes; flush defaults to doing nothing, so
 * implementers may leave it out.
 */
package de.teltedex.caldavmail.domain

interface ContactUpgradeActions {
    suspend fun backup(bytes: ByteArray): Boolean
    suspend fun save(item: ContactUpgradeItem)
    suspend fun flush() {}
    suspend fun verify(item: ContactUpgradeItem): ContactUpgradeVerification
    suspend fun revalidate(items: List<ContactUpgradeItem>)
}
