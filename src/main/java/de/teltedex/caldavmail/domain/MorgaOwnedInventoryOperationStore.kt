package de.teltedex.caldavmail.domain

/** Durable single mutating operation per signed-in actor. */
interface MorgaOwnedInventoryOperationStore {
    /**
     * Null means no operation is pending for this user.
     */
    suspend fun load(userId: String): MorgaOwnedInventorySubmission?
    suspend fun save(userId: String, operation: MorgaOwnedInventorySubmission)
    suspend fun clear(userId: String)
}
