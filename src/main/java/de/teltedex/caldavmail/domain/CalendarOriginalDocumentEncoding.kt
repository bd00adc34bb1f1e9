/*
 * Reads events from a stored calendar original and enforces its size limits. The whole text must
 * encode as UTF-8 in at most 64 MiB. Each Base64 part must also decode to its recorded size and
 * digest.
 */
package de.teltedex.caldavmail.domain

import kotlin.text.Regex

internal const val CALENDAR_ORIGINAL_PART_BYTES = 2 * 1024 * 1024
internal const val CALENDAR_ORIGINAL_MAX_BYTES = 64 * 1024 * 1024

internal fun CalendarOriginalDocument.readEvents(): List<CalendarEvent> = when {
	components.isEmpty() -> emptyList()
	reference.interpretationTimeZone.isEmpty() -> readCalendarFile(text)
	else -> readCalendarFileInContext(text, reference.interpretationTimeZone)
}
internal fun originalUtf8(text: String): ByteArray {
	require(text.length in 1..CALENDAR_ORIGINAL_MAX_BYTES)
	val bytes = text.encodeToByteArray(throwOnInvalidSequence = true)
	require(bytes.size in 1..CALENDAR_ORIGINAL_MAX_BYTES) {
		"Das Kalenderoriginal darf höchstens 64 MiB groß sein."
	}
	return bytes
}
internal fun checkedOriginalPart(encoded: String, part: CalendarOriginalPart): ByteArray {
	// Base64 length of a full-size part
	require(encoded.length <= ((CALENDAR_ORIGINAL_PART_BYTES + 2) / 3) * 4)
	val bytes = calendarOriginalBytes(encoded)
	require(bytes.size == part.size && calendarOriginalDigest(bytes) == part.digest) {
		"Ein Teil des Kalenderoriginals ist verändert."
	}
	return bytes
}
