package de.teltedex.caldavmail.domain

/**
 * Only "contact.addressbook" records are looked up; other record types never affect an origin.
 */
internal fun List<CollectionRecord>.directCardDavOrigins(): List<ContactCardDavOrigin> {
    // If two records share an id, the last one wins.
    val books = this
        .filter { it.type == "contact.addressbook" }
        .associateBy { it.id }
    return cardDavOrigins().mapNotNull { origin ->
        // Origins without a book are dropped, origins of an unknown book are
        // kept as they are, and a deleted book withdraws its origins.
        if (origin.bookId.isEmpty()) return@mapNotNull null
        val book = books[origin.bookId] ?: return@mapNotNull origin
        // A deleted book drops its origins whatever its enabled flag says.
        if (book.deleted) return@mapNotNull null

        // The book's own enabled flag replaces the one stored on the origin.
        val enabled = book.enabled
        origin.copy(enabled = enabled)
    }
}
