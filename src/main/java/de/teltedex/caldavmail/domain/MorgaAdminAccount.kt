/*
 * One account row as listed and updated by admin calls.
 */
package de.teltedex.caldavmail.domain

data class MorgaAdminAccount(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val plan: String,
    val verifiedActive: Boolean
)
