/*
 * Exception for rejected updates; e.g. code roundtrip with fields {title, dtend} gives
 * "device.calendar.original_update.roundtrip:dtend,title".
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarOriginalUpdateUnsupported(
    val code: String,
    val fields: Set<String> = emptySet(),
) : IllegalStateException(
    "device.calendar.original_update.$code" +
        if (fields.isEmpty()) "" else ":${fields.sorted().joinToString(",")}",
)
