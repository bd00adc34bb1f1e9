/*
 * Converts reminder times between "uuuu-MM-dd HH:mm" text in the system time zone and epoch
 * milliseconds, with blank text and values of zero or below meaning no reminder. Rescheduling only
 * increments a shared counter flow that collectors can observe.
 */
package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * STRICT resolving rejects impossible dates such as February 30 instead of adjusting them.
 */
private val notesDateFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)

fun parseNotesReminder(value: String): Long =
    if (value.isBlank()) 0 else LocalDateTime.parse(value.trim(), notesDateFormat).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

fun formatNotesReminder(value: Long): String =
    if (value <= 0) "" else notesDateFormat.format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))

val desktopNotesReminderChanges = MutableStateFlow(0L)

fun scheduleNotesReminders(scope: String) {
    desktopNotesReminderChanges.update { it + 1 }
}
