package de.teltedex.caldavmail.domain

data class TeamCalendarPublicationSource(
    val id: String,
    val name: String,
    val deviceScoped: Boolean,
    val separate: Boolean = false,
    val load: suspend (startMillis: Long, endMillis: Long) -> List<CalendarEvent>,
) {
    /** Loads the events overlapping the current publication window; an event starting exactly at its start is kept. */
    suspend fun loadSnapshot(): List<CalendarEvent> {
        // The window is read once per call, so both filters use the same bounds.
        val (start, end) = currentCalendarPublicationWindow()
        // Keeps events overlapping [start, end); a zero-length event exactly at start survives,
        // though its end does not pass start.
        return load(start, end).filter { it.endEpochMillis > start || it.startEpochMillis == start }.filter { it.startEpochMillis < end }
    }
}
