package de.teltedex.caldavmail.domain

/**
 * Holds N components by role; contactDisplayName fills them from positions 0–6, and absent ones
 * stay empty.
 */
data class ContactNameParts(
    val family: String = "",
    val given: String = "",
    val additional: String = "",
    val prefix: String = "",
    val suffix: String = "",
    val secondaryFamily: String = "",
    val generation: String = "",
)
