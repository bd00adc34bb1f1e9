/*
 * Resolves the planning time zone and turns a typed date and time into concrete instants.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import de.teltedex.caldavmail.protocol.CalendarDates

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

fun currentPlanningTimeZoneId(): String =
    planningZone().id

// A blank id falls back to the user's planning time zone.
fun planningZone(explicit: String = ""): ZoneId =
    CalendarDates.zoneOrLocal(explicit.ifBlank { userPlanningTimeZoneId.value })

/**
 * Returns null on unparsable input. A time in a DST gap gives an empty list, and an overlap gives
 * two entries.
 */
fun calendarLocalTimeChoices(date: String, time: String, timeZoneId: String): List<CalendarLocalTimeChoice>? =
    runCatching {
        // STRICT resolving with uuuu rejects impossible dates such as 31.02.2024.
        val localDateTime = LocalDateTime.parse(
            "${date.trim()} ${time.trim()}",
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT)
        )
        planningZone(timeZoneId).rules.getValidOffsets(localDateTime).map {
            CalendarLocalTimeChoice(localDateTime.toInstant(it).toEpochMilli(), it.id)
        }
    }.getOrNull()
