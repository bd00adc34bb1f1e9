package de.teltedex.caldavmail.ui

/** Zeitpunkt in Epoch-Millisekunden mit zugehörigem Offset als Text. */
data class CalendarLocalTimeChoice(
    val epochMillis: Long,
    val offset: String,
)
