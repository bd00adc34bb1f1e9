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

/**
 * The buffer lengths in minutes offered for a share; 0 means no buffer. 90 and 2160 are the
 * one-and-a-half hour and day steps the labels name.
 */
val calendarShareBufferMinutes: List<Int> =
    listOf(0, 5, 10, 15, 30, 45, 60, 90, 120, 180, 240, 480, 1440, 2160, 2880)
