/*
 * Pairs a type and id with a revision number as an immutable value.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPublicationBinding(
    val type: String,
    val id: String,
    val revision: Long,
)
