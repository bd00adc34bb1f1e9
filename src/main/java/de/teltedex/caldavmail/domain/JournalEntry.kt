/*
 * Immutable record of an operation on an aggregate, with its completed steps.
 */
package de.teltedex.caldavmail.domain

data class JournalEntry(val id: String, val operationType: String, val aggregateId: String, val completedSteps: Set<String>, val createdAtEpochMillis: Long)
