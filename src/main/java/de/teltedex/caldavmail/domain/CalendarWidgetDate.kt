package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Derives the widget's day purely from the instant and the given zone.
 */
fun calendarWidgetDate(now: Instant, zone: ZoneId): LocalDate = now.atZone(zone).toLocalDate()

/**
 * The exact instant the widget date rolls over, reusing [calendarWidgetDate] so the
 * update time and the rendered date agree.
 */
fun calendarWidgetNextMidnight(now: Instant, zone: ZoneId): Instant = calendarWidgetDate(now, zone)
    .plusDays(1)
    .atStartOfDay(zone)
    .toInstant()

/** The three-letter month abbreviation rendered in the widget date block: language-aware,
 *  capitalized, and always followed by a period regardless of whether the locale's raw month
 *  abbreviation contains one. */
fun calendarWidgetMonth(date: LocalDate, language: String): String {
    // An unrecognized tag yields an undetermined locale rather than failing.
    val locale = Locale.forLanguageTag(language)
    // A raw "sept." becomes "Sep.": the trailing period is trimmed, the rest is lowercased and cut
    // to three letters, then the first letter is capitalized.
    val name = date.format(DateTimeFormatter.ofPattern("MMM", locale))
        .trimEnd('.').lowercase(locale).take(3)
        .replaceFirstChar { it.uppercase(locale) }
    // The period is always appended here, so trimming it above keeps it from doubling.
    return "$name."
}
