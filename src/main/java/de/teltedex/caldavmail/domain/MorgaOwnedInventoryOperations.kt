/*
 * Makes a mutating inventory submission resumable: the operation is stored before it is sent and
 * removed only once its outcome is settled. Rejections listed in definitelyRejected clear it.
 * Other failures leave it stored for a later attempt.
 */
package de.teltedex.caldavmail.domain

val MorgaOwnedInventoryFailure.definitelyRejected: Boolean
    get() = code in setOf(
        "inventory_revision_conflict",
        "inventory_generation_conflict",
        "inventory_incomplete",
        "inventory_identity_changed",
        "inventory_required",
        "inventory_team_owner",
        "inventory_record_missing",
        "validation_failed",
    )

suspend fun submitOwnedInventoryDurably(
    userId: String,
    operation: MorgaOwnedInventorySubmission,
    store: MorgaOwnedInventoryOperationStore,
    submit: suspend (MorgaOwnedInventorySubmission) -> MorgaOwnedInventoryReceipt,
): MorgaOwnedInventoryReceipt {
    // Saving first means a crash or lost response after sending still leaves the operation on
    // record.
    store.save(userId, operation)
    val receipt = try {
        submit(operation)
    } catch (failure: MorgaOwnedInventoryFailure) {
        // Other failure codes, and exceptions of other types, leave the stored operation in place.
        if (failure.definitelyRejected) store.clear(userId)
        throw failure
    }
    receipt.validate(operation)
    store.clear(userId)
    return receipt
}

/**
 * For expectedRecordRevision 7 and expectedGeneration 3, the receipt must report revision 7 and
 * generation 4. A "full" operation with 2 collections and 5 memberships must also report counts of
 * 2 and 5.
 */
fun MorgaOwnedInventoryReceipt.validate(operation: MorgaOwnedInventorySubmission) {
    require(
        inventoryRevision == operation.expectedRecordRevision &&
            generation == operation.expectedGeneration + 1 &&
            when (operation.kind) {
                "full" ->
                    collectionCount == operation.collections.size &&
                        membershipCount == operation.memberships.size
                else -> collectionCount >= 0 && membershipCount >= 0
            },
    ) { "Die Inventurbestätigung passt nicht zum gespeicherten Vorgang." }
}
