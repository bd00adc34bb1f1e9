/*
 * Connects Android calendar row values with stored calendar originals. Thin wrappers hand
 * equivalence, preservation and edit-time scoping to the protocol layer.
 * retargetDavCalendarOriginalDateSets rebuilds the master event's date and rule fields from a
 * native row inside a time-zone context, then rewrites the stored text.
 * davCalendarNativeValueEquivalent compares row values field by field.
 * applyDavCalendarNativeValues copies the requested columns into a CalendarEvent and throws
 * DavDeviceCalendarOriginalUpdateUnsupported with a short code on any value it cannot represent.
 */
package de.teltedex.caldavmail.domain

fun davCalendarOriginalEquivalent(first: String, second: String): Boolean =
    de.teltedex.caldavmail.protocol.CalendarOriginalReadback
        .equivalent(first, second)

fun davCalendarOriginalContentPreserved(proposed: String, received: String): Boolean =
    de.teltedex.caldavmail.protocol.CalendarOriginalReadback
        .preserves(proposed, received)

/**
 * Runs action with the original's edit time scoped to epochMillis and returns the action's result.
 */
fun <T> withDavCalendarOriginalEditTime(epochMillis: Long, action: () -> T): T =
    de.teltedex.caldavmail.protocol.CalendarFileCodec
        .withOriginalEditTime(epochMillis, action)

fun retargetDavCalendarOriginalDateSets(
    before: CalendarOriginalDocument,
    nativeMaster: DavDeviceCalendarRow,
    nativeText: String,
    preservedOverrides: Set<Long>,
    revisionEpochMillis: Long?,
): String {
    // An empty interpretation zone falls back to calendarOriginalDefaultTimeZone(), and the whole
    // rewrite runs inside that context.
    val context = before.reference.interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
    return de.teltedex.caldavmail.protocol.CalendarFileCodec.withTimeZoneContext(context) {
    // single throws unless exactly one component has an empty recurrence id, so a document with no
    // master or with several masters fails here.
    val master = before.components.single { it.recurrenceId.isEmpty() }
    val model = before.readEvents().single { it.recurrenceId.isNullOrEmpty() }
    // Rejecting Int.MAX_VALUE keeps the sequence + 1 below from overflowing.
    if (model.sequence == Int.MAX_VALUE) throw DavDeviceCalendarOriginalUpdateUnsupported("sequence")
    // Only date, time and rule fields come from the native row, and the sequence is raised by one,
    // so 4 becomes 5.
    val edited = applyDavCalendarNativeFields(
        model,
        nativeMaster,
        setOf("dtstart", "dtend", "duration", "allDay", "eventTimezone", "eventEndTimezone", "rrule"),
        context,
    ).copy(sequence = model.sequence + 1)
    // A local function lets both branches below make the same call, with or without an edit-time
    // scope.
    fun edit(): String =
        de.teltedex.caldavmail.protocol.CalendarFileCodec.retargetOriginalMasterDates(
            before.text,
            de.teltedex.caldavmail.protocol.CalendarFileCodec.DocumentComponent(
                master.uid,
                master.recurrenceId,
                master.valueType,
                master.timeZone,
            ),
            edited.toProtocolPayload("", master.uid),
            nativeText,
            preservedOverrides,
        )
    if (revisionEpochMillis == null) {
        edit()
    } else {
        de.teltedex.caldavmail.protocol.CalendarFileCodec
            .withOriginalEditTime(revisionEpochMillis) { edit() }
    }
    }
}

fun davCalendarNativeValueEquivalent(field: String, first: String?, second: String?): Boolean = when {
    first == second -> true
    // For text fields, null and the empty string count as equal.
    field in setOf("title", "description", "eventLocation") -> (first ?: "") == (second ?: "")
    // For optional fields, null and empty both mean absent.
    field in setOf("dtend", "duration", "rrule", "rdate", "exrule", "exdate") &&
        first.isNullOrEmpty() && second.isNullOrEmpty() -> true
    // Present values are compared by meaning, so PT1H and PT60M both parse to 3600 seconds and
    // match. A parse failure gives false.
    !first.isNullOrEmpty() && !second.isNullOrEmpty() -> try {
        when (field) {
            "duration" -> java.time.Duration.parse(first) ==
                java.time.Duration.parse(second)
            "exdate", "rdate" -> de.teltedex.caldavmail.protocol.
                AndroidCalendarOriginalComposer.sameNormalizedDates(first, second)
            "eventTimezone", "eventEndTimezone" -> de.teltedex.caldavmail.protocol.
                AndroidCalendarOriginalComposer.sameNativeZone(first, second)
            else -> false
        }
    } catch (_: Exception) {
        false
    }
    else -> false
}

fun applyDavCalendarNativeValues(
    event: CalendarEvent,
    row: Map<String, String?>,
    fields: Set<String>,
    context: String,
): CalendarEvent {
    // Only fields named in fields change, and every other property is kept from event.
    var result = event
    if ("title" in fields) result = result.copy(title = row["title"].orEmpty())
    if ("description" in fields) {
        result = result.copy(description = row["description"].orEmpty())
    }
    if ("eventLocation" in fields) {
        result = result.copy(location = row["eventLocation"].orEmpty())
    }
    if ("rrule" in fields) {
        // An empty rrule becomes null, which clears the recurrence.
        result = result.copy(recurrenceRule = row["rrule"]?.takeIf { it.isNotEmpty() })
    }
    if ("availability" in fields) {
        // Only codes 0, 1 and 2 map to a state. Any other value, including null, throws
        // "availability".
        result = result.copy(
            showAs = when (row["availability"]) {
                "0" -> CalendarShowAs.BUSY
                "1" -> CalendarShowAs.FREE
                "2" -> CalendarShowAs.TENTATIVE
                else -> unsupported("availability")
            },
        )
    }
    // Asking for any one time field re-reads the whole time block from the row.
    if (fields.any { it in setOf("dtstart", "dtend", "duration", "allDay", "eventTimezone") }) {
        try {
            val allDay = when (row["allDay"]) {
                "0" -> false
                "1" -> true
                else -> unsupported("all_day")
            }
            val start = row["dtstart"]?.toLongOrNull()
                ?: unsupported("start")
            val explicitEnd = row["dtend"]?.takeIf { it.isNotEmpty() }
            val duration = row["duration"]?.takeIf { it.isNotEmpty() }
            // Exactly one of an explicit end and a duration must be present.
            if ((explicitEnd == null) == (duration == null)) unsupported("end")
            // The end comes from dtend or from dtstart plus the duration. For example, start
            // 1_000_000 with PT1H gives 4_600_000. An overflow in addExact is reported as "time".
            val end = explicitEnd?.toLongOrNull() ?: run {
                val parsed = java.time.Duration.parse(
                    duration ?: unsupported("end"),
                )
                // Negative durations and durations with a fractional second are rejected.
                if (parsed.isNegative || parsed.nano != 0) unsupported("duration")
                Math.addExact(start, parsed.toMillis())
            }
            // Start and end must be whole seconds, and the end must not come before the start.
            if (end < start || start % 1_000L != 0L || end % 1_000L != 0L) {
                unsupported("precision")
            }
            // All-day events use the context zone. A timed event keeps its own zone unless
            // eventTimezone was requested or it was all-day before. Otherwise the row's zone is
            // used.
            val zone = if (allDay) {
                java.time.ZoneId.of(context)
            } else if ("eventTimezone" !in fields && !event.allDay) {
                java.time.ZoneId.of(event.timeZoneId)
            } else {
                java.time.ZoneId.of(
                    row["eventTimezone"] ?: unsupported("zone"),
                )
            }
            // All-day rows hold UTC midnights; map them onto the same date in the target zone.
            fun modelTime(value: Long) = if (!allDay) value else {
                // A UTC midnight becomes local midnight of the same date, so 86_400_000 maps to
                // 82_800_000 in a UTC+1 zone.
                val date = java.time.Instant.ofEpochMilli(value).atZone(java.time.ZoneOffset.UTC)
                if (date.toLocalTime() != java.time.LocalTime.MIDNIGHT) unsupported("date_boundary")
                date.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
            }
            result = result.copy(
                startEpochMillis = modelTime(start),
                endEpochMillis = modelTime(end),
                timeZoneId = if (allDay || "eventTimezone" in fields || event.allDay) {
                    zone.id
                } else {
                    event.timeZoneId
                },
                allDay = allDay,
            )
        } catch (known: DavDeviceCalendarOriginalUpdateUnsupported) {
            throw known
        } catch (_: Exception) {
            unsupported("time")
        }
    }
    return result
}

fun davCalendarOriginalOccurrenceId(event: DavDeviceProjectedCalendarEvent): String {
    // originalStart must be set, or requireNotNull throws.
    val instant = java.time.Instant.ofEpochMilli(requireNotNull(event.originalStart))
    // All-day originals give a basic yyyyMMdd date. Timed ones give a UTC date-time ending in Z.
    return if (event.values["originalAllDay"] == "1") {
        java.time.format.DateTimeFormatter.BASIC_ISO_DATE
            .format(instant.atZone(java.time.ZoneOffset.UTC).toLocalDate())
    } else {
        java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(java.time.ZoneOffset.UTC)
            .format(instant)
    }
}

/**
 * The Nothing return type lets this be used in elvis and when branches.
 */
private fun unsupported(code: String): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported(code)
