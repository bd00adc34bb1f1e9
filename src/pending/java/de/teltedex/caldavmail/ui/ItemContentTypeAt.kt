package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/** Content type for the item at a given index of an items list. */
private class ItemContentTypeAt(
    private val contentTypeFn: CalendarEvent?.() -> String,
    private val items: List<CalendarEvent?>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; contentTypeFn also receives null entries and must return
     * a type for them.
     */
    override fun invoke(index: Int): Any? = items[index].contentTypeFn()
}
