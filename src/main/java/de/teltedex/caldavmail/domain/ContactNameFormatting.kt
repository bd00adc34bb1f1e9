/*
 * Builds a contact's display name from the vCard N field according to a ContactNameDisplay
 * setting, and loads and saves that setting. contactDisplayName maps the first N field's seven
 * positional components into ContactNameParts and passes them to format. format returns the
 * document's displayName when there is no N field, or when family, given and secondaryFamily are
 * all blank. Saving the setting bumps a shared revision counter.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val ContactNamePreference = "contact-name-display"

// Splits every part on whitespace and joins the non-blank words with single spaces.
private fun nameWords(vararg parts: String): String = parts
    .flatMap { it.split(Regex("\\s+")) }
    .filter(String::isNotBlank)
    .joinToString(" ")

fun ContactNameDisplay.format(
    parts: ContactNameParts?,
    fallback: String,
): String {
    val family = parts ?: return fallback
    if (listOf(
            family.family,
            family.given,
            family.secondaryFamily,
        ).all(String::isBlank)
    ) {
        return fallback
    }

    val mainFamily = nameWords(family.family, family.secondaryFamily)
    // Additional names count only when additions is on, which also adds prefix, suffix and
    // generation below.
    val firstNames = nameWords(family.given, if (additions) family.additional else "")
    val displayed = when (order) {
        ContactNameOrder.GIVEN_FAMILY -> nameWords(firstNames, mainFamily)
        // Blank halves are dropped, so no stray comma: family "Doe", given "" gives "Doe". With
        // given "Jane", additional "Q", prefix "Dr." and additions on, this gives "Dr. Doe, Jane
        // Q".
        ContactNameOrder.FAMILY_GIVEN ->
            listOf(mainFamily, firstNames)
                .filter(String::isNotBlank)
                .joinToString(", ")
    }
    return if (additions) {
        nameWords(
            family.prefix,
            displayed,
            family.suffix,
            family.generation,
        )
    } else displayed
}

fun VCardDocument.contactDisplayName(
    display: ContactNameDisplay = ContactNameDisplay(),
): String {
    val name = contactFields().firstOrNull {
        it.kind == VCardContactFieldKind.N
    }
    // A component may hold several values, which are joined with spaces; a missing index yields
    // "".
    fun part(index: Int): String = name?.values?.getOrNull(index)
        ?.joinToString(" ").orEmpty()
    val parts = name?.let {
        ContactNameParts(
            family = part(0), given = part(1),
            additional = part(2), prefix = part(3),
            suffix = part(4), secondaryFamily = part(5),
            generation = part(6),
        )
    }
    return display.format(parts, displayName)
}

/**
 * Each save increments this value, so collectors can rebuild names after the setting changes.
 */
val contactNameDisplayRevision = MutableStateFlow(0)

suspend fun PreferencesStore.loadContactNameDisplay(): ContactNameDisplay =
    ContactNameDisplay.decode(loadUiValue(ContactNamePreference))

suspend fun PreferencesStore.saveContactNameDisplay(display: ContactNameDisplay) {
    saveUiValue(ContactNamePreference, display.encode())
    // The counter is bumped only after the new value has been written.
    contactNameDisplayRevision.update { it + 1 }
}
