/*
 * Pairs a source id with a document id; equality compares both.
 */
package de.teltedex.caldavmail.domain

internal data class OriginalConflictScope(
    val sourceId: String,
    val documentId: String
)
