package de.teltedex.caldavmail.domain

/** User time zone setup used for interpreting planning values. */
data class UserTimeZoneSetting(
    val id: String = "",
    val confirmed: Boolean = false,
    internal val unreadable: Boolean = false,
)
