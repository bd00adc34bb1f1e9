package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

/** User time zone setup used for interpreting planning values. */
data class UserTimeZoneSetting(
    val id: String = "",
    val confirmed: Boolean = false,
    internal val unreadable: Boolean = false,
)

/** Counts stored changes of the user time zone, so open settings pages reload it. */
val userTimeZoneChanges = MutableStateFlow(0L)

private const val USER_TIME_ZONE_FORMAT = "user-time-zone-v1"

/** "user-time-zone-v1", the confirmed flag ("1"/"0") and the zone id, separated by newlines. */
internal fun encodeUserTimeZone(setting: UserTimeZoneSetting): String =
    listOf(USER_TIME_ZONE_FORMAT, if (setting.confirmed) "1" else "0", setting.id).joinToString("\n")

/** Nothing stored reads as the default setting; a record in another form reads as unreadable. */
internal fun decodeUserTimeZone(raw: String?): UserTimeZoneSetting {
    if (raw == null) return UserTimeZoneSetting()
    val parts = raw.split("\n", limit = 3)
    if (parts.size != 3 || parts[0] != USER_TIME_ZONE_FORMAT || parts[1] !in setOf("0", "1")) {
        return UserTimeZoneSetting(unreadable = true)
    }
    return UserTimeZoneSetting(id = parts[2], confirmed = parts[1] == "1")
}
