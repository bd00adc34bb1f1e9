/*
 * Builds time zone choices from JVM zone ids, each labelled in a language and sorted by label.
 */
package de.teltedex.caldavmail.domain

/**
 * Checking this set lets unknown ids return null before ZoneId.of can throw.
 */
private val contactZoneIds: Set<String> by lazy {
    java.time.ZoneId.getAvailableZoneIds().toSet()
}

fun contactTimeZone(
    id: String,
    language: String,
    atEpochMillis: Long,
): ContactTimeZoneChoice? {
    if (id !in contactZoneIds) return null
    val zone = java.time.ZoneId.of(id)
    // The offset follows daylight saving at the given instant. Zero is written as UTC+00:00, and
    // +02:00 becomes UTC+02:00.
    val offset = zone.rules.getOffset(java.time.Instant.ofEpochMilli(atEpochMillis))
    return ContactTimeZoneChoice(
        id = id,
        label = zone.getDisplayName(
            java.time.format.TextStyle.FULL,
            java.util.Locale.forLanguageTag(language),
        ),
        offset = if (offset.totalSeconds == 0) "UTC+00:00" else "UTC${offset.id}",
    )
}

fun contactTimeZones(
    language: String,
    atEpochMillis: Long,
): List<ContactTimeZoneChoice> = contactZoneIds
    .mapNotNull { id -> contactTimeZone(id, language, atEpochMillis) }
    .sortedWith(compareBy(ContactTimeZoneChoice::label, ContactTimeZoneChoice::id))
