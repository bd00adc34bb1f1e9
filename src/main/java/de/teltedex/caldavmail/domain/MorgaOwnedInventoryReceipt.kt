/*
 * Holds revisions, counts and a replay flag for an inventory result.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedInventoryReceipt(
    val inventoryRevision: Long,
    val generation: Long,
    val collectionCount: Int,
    val membershipCount: Int,
    val replayed: Boolean,
)
