/*
 * Describes a credential by id and label, with a revoked flag and access scopes.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCredential(
    val id: String,
    val label: String,
    val revoked: Boolean,
    val scopes: List<MorgaDavAccessScope>,
)
