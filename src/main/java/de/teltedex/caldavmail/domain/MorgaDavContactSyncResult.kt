/*
 * Pairs published and received counts with the list of contact conflicts.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavContactSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavContactConflict>,
)
