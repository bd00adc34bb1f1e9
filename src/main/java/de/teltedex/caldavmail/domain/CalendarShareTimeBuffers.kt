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

/** The buffer minutes a shared calendar can add around its busy times. */
val calendarShareBufferMinutes: List<Int> = calendarEventBufferMinutes
