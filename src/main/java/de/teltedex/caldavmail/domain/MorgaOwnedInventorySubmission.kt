/*
 * Bundles collections and memberships for one inventory submission, guarded by expected revision
 * and generation.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedInventorySubmission(
    val expectedRecordRevision: Long,
    val expectedGeneration: Long,
    val operationId: String,
    val collections: List<MorgaOwnedCollection>,
    val memberships: List<MorgaOwnedMembership>,
    val kind: String = "full"
)
