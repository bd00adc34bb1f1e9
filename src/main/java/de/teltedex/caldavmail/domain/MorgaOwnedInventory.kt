package de.teltedex.caldavmail.domain

/**
 * inventoryRevision may be null, unlike the non-null generation and recordRevision.
 */
data class MorgaOwnedInventory(
    val version: Int,
    val inventoryRevision: Long?,
    val generation: Long,
    val recordRevision: Long,
    val collections: List<MorgaOwnedCollection>,
    val requiredTeamCalendars: List<String> = emptyList()
)
