/*
 * Immutable value holding completed and unconfirmed counts plus the reserved source keys.
 */
package de.teltedex.caldavmail.domain

data class LinkedContactCreationRecovery(
    val completed: Int,
    val unconfirmed: Int,
    val reservedSourceKeys: Set<String>,
)
