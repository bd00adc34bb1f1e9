package de.teltedex.caldavmail.domain

/**
 * Each side is null or within calendarEventBufferMinutes, checked at construction.
 */
data class CalendarEventTimeBuffers(
    val beforeMinutes: Int? = null,
    val afterMinutes: Int? = null,
) {
    init {
        require(beforeMinutes == null || beforeMinutes in calendarEventBufferMinutes)
        require(afterMinutes == null || afterMinutes in calendarEventBufferMinutes)
    }

    internal fun displayInterval(
        event: CalendarEvent,
        share: CalendarShareTimeBuffers,
    ): CalendarDisplayInterval {
        // A null own buffer falls back to the share's value per side independently, so before may
        // come from the event and after from the share.
        val before = (beforeMinutes ?: share.beforeMinutes) * 60_000L
        // Minutes to milliseconds, e.g. 15 becomes 900000.
        val after = (afterMinutes ?: share.afterMinutes) * 60_000L
        // Clamp before widening so the interval bounds cannot overflow.
        return CalendarDisplayInterval(
            startEpochMillis = event.startEpochMillis.coerceAtLeast(Long.MIN_VALUE + before) - before,
            endEpochMillis = event.endEpochMillis.coerceAtMost(Long.MAX_VALUE - after) + after,
        )
    }
}

/** A single event offers the same buffer lengths as a share; null there means the share's value. */
val calendarEventBufferMinutes: List<Int> = calendarShareBufferMinutes
