/*
 * Holds the outcome of previewing one card's vCard 4 conversion.
 */
package de.teltedex.caldavmail.domain

data class VCardUpgradePreview(
    val converted: VCardDocument?,
    val problems: List<String>,
    val alreadyCurrent: Boolean,
)
