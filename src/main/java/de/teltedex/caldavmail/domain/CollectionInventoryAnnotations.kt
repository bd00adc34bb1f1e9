/*
 * Lets a component rewrite sync changes, given the stored records, and then receive the applied
 * result.
 */
package de.teltedex.caldavmail.domain

interface CollectionInventoryAnnotations {
    suspend fun annotate(
        records: List<CollectionRecord>,
        changes: List<MorgaSyncChange>
    ): List<MorgaSyncChange>

    fun acknowledged(result: MorgaSyncApplyResult)
}
