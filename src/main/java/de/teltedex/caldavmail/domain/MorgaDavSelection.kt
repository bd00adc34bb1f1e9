/*
 * Value-compared selection state: id, revision, selected flag and key epoch.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavSelection(
    val id: String,
    val revision: Long,
    val selected: Boolean,
    val keyEpoch: Long,
)
