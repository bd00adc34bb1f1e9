/*
 * Summarises one pass over calendar mutations: a completed count, pending source ids, an optional
 * error and mail deliveries.
 */
package de.teltedex.caldavmail.domain

/**
 * Refresh-blocked ids equal the pending set unless given separately.
 */
data class CalendarMutationProcessingResult(
    val completed: Int,
    val pendingSourceIds: Set<String>,
    val lastError: String? = null,
    val refreshBlockedSourceIds: Set<String> = pendingSourceIds,
    val mailDeliveries: List<CalendarMailDelivery> = emptyList()
)
