/*
 * Pairs a collection name with a count of copied items.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCopyResult(
    val collectionName: String,
    val count: Int,
)
