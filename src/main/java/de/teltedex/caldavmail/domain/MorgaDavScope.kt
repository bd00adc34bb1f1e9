/*
 * Immutable value pairing a collection id with a write permission flag.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavScope(
    val collectionId: String,
    val canWrite: Boolean,
)
