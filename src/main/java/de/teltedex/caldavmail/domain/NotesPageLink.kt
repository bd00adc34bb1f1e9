package de.teltedex.caldavmail.domain

private const val NotePageLinkPrefix = "morga://notes/"
private val NotePageLinkId = Regex("[A-Za-z0-9_-]{1,191}")

/**
 * Gives null unless the document is a notes.page whose id matches the pattern.
 */
fun notePageLink(page: NoteDocument): String? = page.takeIf { it.type == "notes.page" && NotePageLinkId.matches(it.id) }?.let { NotePageLinkPrefix + it.id }

fun notePageIdFromLink(value: String): String? {
    val link = value.trim()
    if (!link.startsWith(NotePageLinkPrefix, ignoreCase = true)) return null
    val id = link.substring(NotePageLinkPrefix.length)
    return id.takeIf(NotePageLinkId::matches)
}
