/*
 * Adapts domain calendar types to CalendarFileCodec operations on stored iCalendar originals:
 * reading, inspecting, exporting, editing, merging and hashing them. Most functions take the
 * original text and return new text or parsed results, and hold no state of their own. Nearly
 * every codec call runs inside originalContext, so the interpretation time zone applies only for
 * the length of that call. Before each call, a CalendarOriginalComponent is copied field by field
 * (uid, recurrenceId, valueType, timeZone) into a CalendarFileCodec.DocumentComponent, which names
 * the component the codec should act on.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Base64

// An empty value means no time zone context; the block then runs as is.
private fun <T> originalContext(value: String, block: () -> T): T = if (value.isEmpty()) block() else CalendarFileCodec.withTimeZoneContext(value) { block() }
/**
 * Uses the JVM's default zone id, such as "Europe/Berlin", so the result depends on the host's
 * settings.
 */
fun calendarOriginalDefaultTimeZone(): String = ZoneId.systemDefault().id
fun normalizeCalendarOriginalTimeZone(value: String): String = CalendarFileCodec.normalizeTimeZoneContext(value)
fun readCalendarFileInContext(text: String, interpretationTimeZone: String): List<CalendarEvent> = originalContext(interpretationTimeZone) { readCalendarFile(text) }
fun readReceivedCalendarRequestInContext(text: String, interpretationTimeZone: String): CalendarEvent = originalContext(interpretationTimeZone) { readReceivedCalendarRequest(text) }
/**
 * No time zone context is applied here, unlike the reading functions around it.
 */
fun calendarOriginalRequestUid(text: String): String = CalendarFileCodec.requestUidForContext(text)
/**
 * The codec's component order is kept, because map copies each entry in sequence into the domain
 * type.
 */
fun inspectCalendarOriginal(text: String, interpretationTimeZone: String): List<CalendarOriginalComponent> = originalContext(interpretationTimeZone) { CalendarFileCodec.originalContainerComponents(text).map { CalendarOriginalComponent(it.uid(), it.recurrenceId(), it.valueType(), it.timeZone()) } }
fun inspectGeneratedCalendarExport(text: String, interpretationTimeZone: String): List<CalendarOriginalComponent> = originalContext(interpretationTimeZone) { CalendarFileCodec.generatedExportComponents(text).map { CalendarOriginalComponent(it.uid(), it.recurrenceId(), it.valueType(), it.timeZone()) } }
/**
 * Each part's selections are converted one to one, and a null cancellation stays null. No context
 * is wrapped around the export, because each part carries its own interpretationTimeZone. The last
 * CalendarFileExport flag is true only when the produced iCalendar text is not blank.
 */
fun exportCalendarOriginalDocuments(parts: List<CalendarOriginalExportPart>): CalendarFileExport = CalendarFileCodec.exportOriginalDocuments(parts.map { p -> CalendarFileCodec.OriginalExportPart(p.documentId, p.text, p.selected.map { CalendarFileCodec.OriginalExportSelection(CalendarFileCodec.DocumentComponent(it.component.uid, it.component.recurrenceId, it.component.valueType, it.component.timeZone), it.standaloneUid, it.cancellation?.let { c -> CalendarFileCodec.Cancellation(c.sequence, c.stamp, c.comment) }) }, p.generated, p.interpretationTimeZone) }).let { CalendarFileExport(it.icalendar(), it.eventCount(), it.icalendar().isNotBlank()) }
fun projectCalDavResource(text: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.forCalDavResource(text) }
/**
 * The mask turns the sign-extended Int back into 0..255, so byte -1 becomes 255 and prints "ff"
 * rather than "ffffffff". This yields 64 lowercase hex characters for SHA-256.
 */
fun calendarOriginalDigest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
fun calendarOriginalBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
// Only canonical Base64 is accepted: the decoded bytes must re-encode to the same text.
fun calendarOriginalBytes(base64: String): ByteArray { val bytes = Base64.getDecoder().decode(base64); require(Base64.getEncoder().encodeToString(bytes) == base64) { "Ungültige Kalenderdatei-Kodierung." }; return bytes }
/**
 * The payload is built with an empty first argument and the component's uid. A null teamSequence
 * selects the plain edit; any value selects the team edit with that sequence.
 */
fun editCalendarOriginalComponent(text: String, component: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String, teamSequence: Int?): String = originalContext(interpretationTimeZone) { val c = CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone); val payload = event.toProtocolPayload("", component.uid); if (teamSequence == null) CalendarFileCodec.editOriginalComponent(text, c, payload) else CalendarFileCodec.editOriginalTeamComponent(text, c, payload, teamSequence) }
/**
 * The context is also parsed with ZoneId.of, which throws for an id that is not a valid zone,
 * including the empty value.
 */
fun editDavCalendarOriginalReminders(text: String, component: CalendarOriginalComponent, changes: List<DavCalendarReminderChange>, context: String): String = originalContext(context) { CalendarFileCodec.editOriginalDisplayReminders(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), changes.map { CalendarFileCodec.OriginalReminderChange(it.previousMinutes, it.minutes) }, ZoneId.of(context)) }
/**
 * requireNotNull throws IllegalArgumentException when the event has no recurrenceId, so only
 * occurrences of a series can be materialized. The same holds for the exclude and restore
 * functions below.
 */
fun materializeCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.materializeOriginalOccurrence(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), requireNotNull(event.recurrenceId), event.timeZoneId) }
fun excludeCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.excludeOriginalOccurrence(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), requireNotNull(event.recurrenceId), event.timeZoneId) }
fun restoreCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.restoreOriginalOccurrence(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), requireNotNull(event.recurrenceId), event.timeZoneId) }
/**
 * The participant is matched to status keys ignoring case, and singleOrNull gives null for zero or
 * several matches. For example, keys "A@x" and "a@x" both match "a@x", so requireNotNull throws. A
 * missing response revision is passed on as null instead.
 */
fun editCalendarOriginalParticipation(text: String, component: CalendarOriginalComponent, event: CalendarEvent, participant: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.editOriginalParticipation(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), participant, requireNotNull(event.attendeeStatuses.entries.singleOrNull { it.key.equals(participant, ignoreCase = true) }).value.name, event.sequence, event.attendeeResponseRevisions.entries.singleOrNull { it.key.equals(participant, ignoreCase = true) }?.value) }
/**
 * The event must carry a cancellation. Both the event's sequence and the cancellation's own
 * sequence reach the codec.
 */
fun cancelCalendarOriginalComponent(text: String, component: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.cancelOriginalComponent(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), event.sequence, event.cancellation.let { requireNotNull(it) }.let { CalendarFileCodec.Cancellation(it.sequence, it.stamp, it.comment) }) }
/**
 * The status text is first mapped through AndroidCalendarProjection.originalStatus.
 */
fun editDavCalendarOriginalStatus(text: String, component: CalendarOriginalComponent, status: String, context: String): String = originalContext(context) { CalendarFileCodec.editOriginalEventStatus(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), AndroidCalendarProjection.originalStatus(status)) }
/**
 * A null edited event passes a null payload; otherwise the payload uid comes from calendarBaseUid
 * of that event.
 */
fun prepareCalendarOriginalMove(text: String, edited: CalendarEvent?, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.prepareOriginalMove(text, edited?.let { it.toProtocolPayload("", calendarBaseUid(it)) }) }
fun copyCalendarOriginalFamily(text: String, newUid: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.copyOriginalFamily(text, newUid) }
fun replaceCalendarOriginalRequest(text: String, component: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.replaceOriginalRequest(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), received) }
/**
 * Unlike replaceCalendarOriginalRequest, this targets the series master given as master rather
 * than one component.
 */
fun appendCalendarOriginalRequest(text: String, master: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.appendOriginalRequest(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), received) }
fun replaceCalendarOriginalSeriesRequest(text: String, master: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String = originalContext(interpretationTimeZone) { CalendarFileCodec.replaceOriginalSeriesRequest(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), received) }
fun mergeMailCalendarFile(current: String, incoming: String, uid: String, context: String): String = originalContext(context) { CalendarFileCodec.mergeMailImport(current, incoming, uid) }
