package de.teltedex.caldavmail.domain

interface MorgaDavOperationStore {
    suspend fun load(userId: String): MorgaDavPendingOperation?
    suspend fun save(userId: String, value: MorgaDavPendingOperation)
    suspend fun clear(userId: String)

    // Stores that cannot be split per collection reject this by default.
    fun forCollection(collectionId: String, epoch: Long): MorgaDavOperationStore =
        error("Dieses DAV-Journal unterstützt keine getrennten Bestände.")

    /**
     * Default exposes at most the single operation from load, so a store keeping one pending
     * operation per user needs no override; the result is empty when load returns null.
     */
    suspend fun pending(userId: String): List<MorgaDavPendingOperation> =
        listOfNotNull(load(userId))
}
