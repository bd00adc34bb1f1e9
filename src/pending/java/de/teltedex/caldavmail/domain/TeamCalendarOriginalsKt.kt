@file:JvmName("TeamCalendarOriginalsKt")

package de.teltedex.caldavmail.domain

private const val TEAM_SOURCE = "team-calendar-original-source-v1"
private const val TEAM_INDEX = "team-calendar-original-index-v1"
private const val TEAM_EVENT = "team-calendar-original-event-v1"
/**
 * The index scope reuses the exact text of the index tag.
 */
private const val INDEX_SCOPE = "team-calendar-original-index-v1"
private const val INDEX_MAX = 1000000

/**
 * Matches lowercase UUID v4 only: version digit 4, variant 8, 9, a or b.
 */
internal val teamOriginalId = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")

/**
 * The key must decode to exactly 32 bytes.
 */
internal fun checkTeamOriginalKey(value: String) { require(calendarOriginalBytes(value).size == 32) }
