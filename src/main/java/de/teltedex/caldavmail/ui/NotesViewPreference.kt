package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields

/**
 * The notes view: selected book, section and page, zoom level, page filter and pane options.
 * Persisted through [encode] and [Companion.decode].
 */
data class NotesViewPreference(
    val bookId: String = "",
    val sectionId: String = "",
    val pageId: String = "",
    val zoom: Int = 3,
    val filter: NotesPageFilter? = null,
    val acrossBooks: Boolean = false,
    val pagesExpanded: Boolean = true
) {
    /**
     * Zoom 3 is the reading view, so any lower zoom or a set filter counts as an overview.
     */
    val isOverview: Boolean
        get() = filter != null || zoom < 3

    /**
     * The overview to return to after reading: the previous one, pointed at the current page when it
     * shows the same book and section, otherwise a zoom-1 overview of this view without a filter.
     */
    fun overviewAfterReading(previous: NotesViewPreference?): NotesViewPreference =
        previous?.let { origin ->
            if (origin.bookId == bookId && origin.sectionId == sectionId) origin.copy(pageId = pageId) else origin
        } ?: copy(zoom = 1, filter = null)

    /**
     * Field order must match the indices in decode; strings with fewer fields still decode,
     * because missing trailing fields take their defaults.
     */
    fun encode(): String = CollectionFields.encode(
        bookId,
        sectionId,
        pageId,
        zoom.toString(),
        filter?.name.orEmpty(),
        acrossBooks.toString(),
        pagesExpanded.toString()
    )

    companion object {
        fun decode(encoded: String?): NotesViewPreference {
            // Null or undecodable input yields an empty list, so every field falls back to its
            // default.
            val f = encoded?.let { runCatching { CollectionFields.decode(it) }.getOrNull() }.orEmpty()
            // A non-numeric zoom or one outside 0..3 becomes 3, and an unknown filter name becomes
            // null. pagesExpanded stays true unless the field is exactly "false".
            return NotesViewPreference(
                bookId = f.getOrElse(0) { "" },
                sectionId = f.getOrElse(1) { "" },
                pageId = f.getOrElse(2) { "" },
                zoom = f.getOrElse(3) { "" }.toIntOrNull()?.takeIf { it in 0..3 } ?: 3,
                filter = NotesPageFilter.entries.firstOrNull { it.name == f.getOrElse(4) { "" } },
                acrossBooks = f.getOrElse(5) { "" } == "true",
                pagesExpanded = f.getOrElse(6) { "" } != "false"
            )
        }
    }
}
