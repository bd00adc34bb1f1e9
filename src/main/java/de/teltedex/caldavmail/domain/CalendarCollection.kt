package de.teltedex.caldavmail.domain

data class CalendarCollection(
    val url: String,
    val displayName: String,
    val isVisible: Boolean = true,
    val sourceAccount: String = "",
    val sourceType: String = "",
    val isWritable: Boolean = true,
    val providerAllowsWrite: Boolean = isWritable,
    val locallyOwned: Boolean = false,
)

/** The program's own local calendar, which stands for the "morga://local" calendar of an account. */
val MorgaLocalCalendar = CalendarCollection(url = "morga://local", displayName = "MOrga", sourceAccount = "@morga.local", locallyOwned = true)
