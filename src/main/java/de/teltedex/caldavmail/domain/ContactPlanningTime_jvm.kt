/*
 * Turns an epoch-millisecond interval into localized clock strings in a contact's zone. The zone
 * comes from a text value resolved through contactTimeZone or from a fixed UTC offset. Input that
 * cannot be resolved gives null, not an exception.
 */
package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

fun contactPlanningClock(zone: ContactPlanningTimeZone, start: Long, end: Long, language: String): ContactPlanningClock? {
    // An empty or reversed interval, where end equals or precedes start, gives null.
    if (end <= start) return null
    val stableValue = zone.value.trim()
    val target = when (zone.valueType) {
        "text" -> ZoneId.of(contactTimeZone(stableValue, language, start)?.id ?: return null)
        "utc-offset" -> {
            // Accepts +HHMM, +HHMMSS, +HH:MM or +HH:MM:SS with either sign, such as "+05:30" or
            // "-0800".
            if (!Regex("[+-](?:[0-9]{4}(?:[0-9]{2})?|[0-9]{2}:[0-9]{2}(?::[0-9]{2})?)").matches(stableValue)) return null
            val unsigned = stableValue.drop(1).filter { it != ':' }
            // A negative zero offset such as "-00:00" is rejected.
            if (stableValue.startsWith("-") && unsigned.all { it == '0' }) return null
            // ZoneOffset.of still rejects values out of range, such as "+19:00", which become null
            // here.
            runCatching { ZoneOffset.of(stableValue) }.getOrNull() ?: return null
        }
        else -> return null
    }
    return runCatching {
        val from = Instant.ofEpochMilli(start).atZone(target)
        val to = Instant.ofEpochMilli(end).atZone(target)
        val formatter = DateTimeFormatter.ofPattern("EEE, dd.MM.uuuu HH:mm", Locale.forLanguageTag(language))
        // The text label is looked up a second time. If that lookup gives null, the !! throws and
        // runCatching turns it into null, just as it does for formatting failures.
        ContactPlanningClock(
            if (zone.valueType == "text") contactTimeZone(stableValue, language, start)!!.label else stableValue,
            from.format(formatter),
            to.format(formatter),
            from.offset.utcLabel(),
            to.offset.utcLabel(),
        )
    }.getOrNull()
}

/**
 * ZoneOffset.UTC has the id "Z", so zero is spelled out; "+05:30" becomes "UTC+05:30".
 */
private fun ZoneOffset.utcLabel() = if (totalSeconds == 0) "UTC+00:00" else "UTC$id"
