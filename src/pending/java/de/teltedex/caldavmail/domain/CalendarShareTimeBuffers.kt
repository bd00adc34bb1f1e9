package de.teltedex.caldavmail.domain

data class CalendarShareTimeBuffers(
    val beforeMinutes: Int = 0,
    val afterMinutes: Int = 0,
) {
    /**
     * Both buffers must fall within calendarShareBufferMinutes, otherwise construction throws.
     */
    init {
        require(beforeMinutes in calendarShareBufferMinutes)
        require(afterMinutes in calendarShareBufferMinutes)
    }
}
