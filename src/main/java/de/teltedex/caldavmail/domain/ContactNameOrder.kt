package de.teltedex.caldavmail.domain

/**
 * Chooses whether format places given names before or after family names.
 */
enum class ContactNameOrder { GIVEN_FAMILY, FAMILY_GIVEN }
