package de.teltedex.caldavmail.domain

/**
 * Plan for replacing the import scopes in [replacedScopes] within [snapshot].
 * Relocations that must not be carried out are listed in [blockedRelocations].
 */
internal data class CalendarOriginalStreamPlan(
    val snapshot: CalendarEventStoreSnapshot,
    val replacedScopes: Set<String>,
    val blockedRelocations: Set<String> = emptySet(),
)
