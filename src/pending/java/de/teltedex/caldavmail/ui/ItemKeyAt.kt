package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/** Key for the item at a given index of an items list. */
private class ItemKeyAt(
    private val keyFn: CalendarEvent?.() -> String,
    private val items: List<CalendarEvent?>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; the receiver may be null, so keyFn must handle a null
     * event.
     */
    override fun invoke(index: Int): Any? = items[index].keyFn()
}
