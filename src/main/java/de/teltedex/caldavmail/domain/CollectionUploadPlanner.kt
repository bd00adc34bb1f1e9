package de.teltedex.caldavmail.domain

interface CollectionUploadPlanner {
    /**
     * Returns the upload groups for the eligible records.
     */
    suspend fun planUploads(
        snapshot: List<CollectionRecord>,
        eligible: List<CollectionRecord>
    ): List<List<CollectionRecord>>
}
