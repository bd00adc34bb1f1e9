/*
 * Serializes and parses a calendar push request as nested CollectionFields strings, each tagged
 * with a version marker. encode() checks optional extensions in a fixed order: review parent,
 * reply, date mask, kept creates, removals, additions, then schema 2. Each extension wraps the
 * encoding of a copy without it, until the base v1–v5 record is validated and written. decode()
 * dispatches on the marker and recurses, then requires that re-encoding gives back the exact
 * input, so only canonical strings decode and every encode rule also applies on decode.
 */
package de.teltedex.caldavmail.domain

/**
 * Every constructor argument after principalUrl has a default, so the base decoder can pass them
 * by position, and wrappers rebuild values with copy().
 */
data class DavDeviceCalendarPushPayload(
    val source: DavDeviceSource, val resourceId: String,
    val previous: CalendarOriginalReference, val proposed: CalendarOriginalReference,
    val participantAddresses: Set<String>, val principalUrl: String,
    val result: CalendarOriginalReference? = null,
    val resultVersion: String = "",
    val nativeFields: Map<String, Set<String>>? = null,
    val keepRequestId: String = "", val keepRequestVersion: String = "",
    val keptBefore: Map<String, String> = emptyMap(),
    val keptTargets: Map<String, String> = emptyMap(),
    val revisionEpochMillis: Long = 0,
    val nativeFrames: Map<String, String> = emptyMap(),
    val schemaVersion: Int = 1,
    val nativeAdditions: Set<String> = emptySet(),
    val nativeRemovals: Map<String, DavCalendarOccurrenceRemoval> = emptyMap(),
    val keptCreates: Map<String, String> = emptyMap(),
    val reply: DavCalendarReplyPlan? = null,
    val reviewParentId: String = "",
) {
    // Each newer wrapper encodes the payload without its own extension and appends that extension.
    fun encode(): String {
        // Nested calls from the v7 and v6 branches encode a copy with schemaVersion 1, so the base
        // record always sees 1.
        require(schemaVersion in 1..2)
        // The review parent is checked first, so it is the outermost wrapper, and the inner encode
        // sees it cleared. It needs a lowercase hex 8-4-4-4-12 id, a keep request and schema 2.
        if (reviewParentId.isNotEmpty()) {
            require(reviewParentId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
                keepRequestId.isNotEmpty() && schemaVersion == 2)
            val encoded = CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-push-v12",
                    copy(reviewParentId = "").encode(),
                    reviewParentId
                )
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // The reply's edited entities must be exactly the nativeFields entries that name any
        // participation field, and each such entry must hold all of them. Each edit's participant
        // must match an address ignoring case, and a handed-off reply needs a result.
        if (reply != null) {
            require(schemaVersion == 2 && nativeFields != null &&
                (keepRequestId.isNotEmpty() || nativeFrames.isNotEmpty()))
            require(reply.edits.keys == nativeFields.filterValues { fields ->
                fields.any { it in davCalendarEditableParticipationFields }
            }.keys)
            require(reply.edits.keys.all { nativeFields.getValue(it).containsAll(
                davCalendarEditableParticipationFields) })
            require(reply.edits.values.all { edit -> participantAddresses.any {
                it.equals(edit.participant, ignoreCase = true)
            } })
            require(!reply.handedOff || result != null)
            // Participation fields are stripped before the inner encode, and decode adds them back
            // only for entities in reply.edits. For example, an entry {X, P1, P2}, where P1 and P2
            // are the participation fields, is stored as {X} plus a reply edit for that entity.
            val nativeOnly = copy(nativeFields = nativeFields.mapValues {
                it.value - davCalendarEditableParticipationFields
            }, reply = null).encode()
            val encoded = CollectionFields.encode(*arrayOf(
                "dav-calendar-push-v11", nativeOnly, reply.encode()))
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // For each entity, keeps only the native date fields and drops entities that end up with
        // none. Keys and fields are sorted so the mask bytes do not depend on set or map order.
        val dateMask = nativeFields.orEmpty()
            .mapValues { (_, fields) -> fields.intersect(davCalendarNativeDateFields) }
            .filterValues { it.isNotEmpty() }
        if (dateMask.isNotEmpty()) {
            require(keepRequestId.isNotEmpty())
            val encodedMask = CollectionFields.encode(*dateMask.entries.sortedBy { it.key }.map { (key, fields) ->
                CollectionFields.encode(*arrayOf(key, CollectionFields.encode(*fields.sorted().toTypedArray())))
            }.toTypedArray())
            // The !! holds because a non-empty mask can only come from non-null nativeFields. The
            // inner copy loses its date fields, and decode merges them back from the mask.
            val nativeOnly = copy(nativeFields = nativeFields!!.mapValues {
                it.value - davCalendarNativeDateFields
            }).encode()
            val encoded = CollectionFields.encode(*arrayOf(
                "dav-calendar-push-v10", nativeOnly, encodedMask))
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // Kept creates need schema 2 and a keep request, no additions or removals, and keys
        // disjoint from keptBefore. No decoded create frame may contain the value "_id".
        if (keptCreates.isNotEmpty()) {
            require(schemaVersion == 2 && keepRequestId.isNotEmpty() &&
                nativeAdditions.isEmpty() && nativeRemovals.isEmpty() &&
                keptCreates.keys.none { it in keptBefore } && keptCreates.size <= 100_000)
            keptCreates.values.forEach { require("_id" !in decodeDavCalendarKeptFrame(it).values) }
            val encoded = CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-push-v9",
                    copy(keptCreates = emptyMap()).encode(),
                    encodeDavCalendarKeptFrames(keptCreates)
                )
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // Removals need schema 2, native frames and no keep request. A removed entity may also
        // appear in nativeFields only if it is listed in nativeAdditions.
        if (nativeRemovals.isNotEmpty()) {
            require(schemaVersion == 2 && keepRequestId.isEmpty() &&
                nativeFields != null && nativeFrames.isNotEmpty() &&
                nativeRemovals.size <= 100_000 && nativeRemovals.keys.none {
                    nativeFields.containsKey(it) && it !in nativeAdditions
                })
            // Each removal's mapping must point back at this entity key, resource and previous
            // original, so a removal cannot be moved to another event by re-keying it.
            val encodedRemovals = nativeRemovals.entries.sortedBy { it.key }.map { (entity, removal) ->
                require(removal.mapping.entityKey == entity &&
                    removal.mapping.resourceId == resourceId &&
                    removal.mapping.original == previous)
                CollectionFields.encode(*arrayOf(entity, removal.encode()))
            }
            val encoded = CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-push-v8",
                    copy(nativeRemovals = emptyMap()).encode(),
                    CollectionFields.encode(*encodedRemovals.toTypedArray())
                )
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // Every added entity must have a native frame. The inner copy drops to schema 1 without
        // the additions, so v7 wraps a bare v4 or v5 record rather than v6, and decode restores
        // schema 2.
        if (nativeAdditions.isNotEmpty()) {
            require(schemaVersion == 2 && keepRequestId.isEmpty() &&
                nativeFields != null && nativeAdditions.size <= 100_000 &&
                nativeAdditions.all { it in nativeFrames })
            val encoded = CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-push-v7",
                    copy(schemaVersion = 1, nativeAdditions = emptySet()).encode(),
                    CollectionFields.encode(*nativeAdditions.sorted().toTypedArray())
                )
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // Schema 2 with no extension set is a v6 wrapper around the schema-1 base encoding.
        if (schemaVersion == 2) {
            val encoded = CollectionFields.encode(
                *arrayOf("dav-calendar-push-v6", copy(schemaVersion = 1).encode())
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        source.validate(); require(source.kind == DavDeviceKind.CALENDAR)
        // Called only for its validation; the returned identity is discarded.
        davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
        previous.validate(); proposed.validate(); result?.validate()
        // previous and proposed must be the same event with different contents, interpreted in the
        // same non-blank time zone.
        require(previous.id == proposed.id && previous != proposed &&
            previous.interpretationTimeZone.isNotBlank() &&
            previous.interpretationTimeZone == proposed.interpretationTimeZone)
        // Characters below space, meaning control characters such as newlines, are rejected in the
        // principal URL.
        require(principalUrl.isNotBlank() && principalUrl.length <= 8_192 && principalUrl.none { it < ' ' })
        require(participantAddresses.size <= 256)
        participantAddresses.forEach { DavDeviceCalendarSetup(it).validate() }
        // result and resultVersion are present together or absent together, and a present version
        // must parse as an etag identity.
        require((result == null) == resultVersion.isEmpty())
        require(result == null || (result.id == previous.id &&
            result.interpretationTimeZone == previous.interpretationTimeZone &&
            calendarMailEtagIdentity(resultVersion) != null))
        // Allows up to 100,000 entities, each with a non-empty key, selecting only editable native
        // or reminder field names.
        nativeFields?.let { fields -> require(fields.size <= 100_000 && fields.keys.all(String::isNotEmpty) &&
            fields.values.all { selected -> selected.all {
                it in davCalendarEditableNativeFields ||
                    it in davCalendarEditableReminderFields } }) }
        // Frames must cover exactly the nativeFields entities, and each one must decode as a
        // native baseline.
        if (nativeFrames.isNotEmpty()) {
            require(nativeFields != null && nativeFrames.keys == nativeFields.keys)
            require(nativeFrames.values.sumOf { it.length.toLong() } <= 32_000_000L)
            nativeFrames.values.forEach { DavDeviceCalendarNativeBaseline.decode(it) }
        }
        val editsReminder = nativeFields?.values?.any { values ->
            values.any { it in davCalendarEditableReminderFields }
        } == true
        // Editing any reminder field requires either a keep request or native frames.
        require(!editsReminder || keepRequestId.isNotEmpty() || nativeFrames.isNotEmpty())
        // Keep request fields are all-or-nothing: with no id, the version, both kept maps and the
        // revision time must be empty or zero.
        if (keepRequestId.isEmpty()) {
            require(keepRequestVersion.isEmpty() && keptBefore.isEmpty() && keptTargets.isEmpty() &&
                revisionEpochMillis == 0L)
        } else {
            require(keepRequestId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
                keepRequestVersion.matches(Regex("[a-f0-9]{64}")) && nativeFields != null)
            // keptBefore and keptTargets must be non-empty and keyed by exactly the nativeFields
            // entities.
            require(keptBefore.isNotEmpty() && keptBefore.keys == keptTargets.keys &&
                keptBefore.keys == nativeFields.keys)
            // The revision time must be positive, at most 253,402,300,799,000 and a whole second.
            // For example, 1,700,000,000,000 passes and 1,700,000,000,500 fails.
            require(revisionEpochMillis in 1..253_402_300_799_000L &&
                revisionEpochMillis % 1_000 == 0L)
            val encodedKeptLength = (keptBefore.values + keptTargets.values)
                .sumOf { it.length.toLong() }
            require(encodedKeptLength <= 32_000_000L)
            (keptBefore.values + keptTargets.values).forEach { decodeDavCalendarKeptFrame(it) }
        }
        // Frames give v4 without a keep request or v5 with one. A keep request alone gives v3, and
        // otherwise v1 or v2 depends on whether nativeFields is null. The resulting field counts
        // are 9, 10, 15, 11 and 16, which the decoder checks.
        val version = when {
            nativeFrames.isNotEmpty() -> if (keepRequestId.isEmpty()) "dav-calendar-push-v4" else "dav-calendar-push-v5"
            keepRequestId.isNotEmpty() -> "dav-calendar-push-v3"
            nativeFields == null -> "dav-calendar-push-v1"
            else -> "dav-calendar-push-v2"
        }
        // The layout is fixed: indexes 0–8 always, 9 for nativeFields, 10–14 for the keep request,
        // and the frames last. Participants are sorted and a null result becomes an empty string.
        val values = listOf(version, source.encode(), resourceId, previous.encode(), proposed.encode(),
            CollectionFields.encode(*participantAddresses.sorted().toTypedArray()), principalUrl,
            result?.encode().orEmpty(), resultVersion) + listOfNotNull(
            nativeFields?.let { fields ->
                CollectionFields.encode(*fields.entries.sortedBy { it.key }.map { (key, selected) ->
                    CollectionFields.encode(*arrayOf(key, CollectionFields.encode(*selected.sorted().toTypedArray())))
                }.toTypedArray())
            }
        ) + (if (keepRequestId.isEmpty()) emptyList() else listOf(keepRequestId, keepRequestVersion,
            encodeDavCalendarKeptFrames(keptBefore), encodeDavCalendarKeptFrames(keptTargets),
            revisionEpochMillis.toString())) + if (nativeFrames.isEmpty()) emptyList() else
            listOf(encodeDavCalendarKeptFrames(nativeFrames))
        return CollectionFields.encode(*values.toTypedArray()).also {
            require(it.length <= 32_000_000)
        }
    }
    override fun toString() = "DavDeviceCalendarPushPayload"

    companion object {
        /**
         * The length cap runs before parsing, so oversized input is rejected without being split
         * into fields.
         */
        fun decode(raw: String): DavDeviceCalendarPushPayload {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // The inner record must not already carry a review parent, which rejects a v12 nested
            // inside a v12.
            if (f.size == 3 && f[0] == "dav-calendar-push-v12") {
                val base = decode(f[1])
                require(base.reviewParentId.isEmpty())
                val payload = base.copy(reviewParentId = f[2])
                require(payload.encode() == raw); return payload
            }
            if (f.size == 3 && f[0] == "dav-calendar-push-v11") {
                // Rejects a v11 directly inside a v11, which could otherwise stack replies.
                require(CollectionFields.decode(f[1]).firstOrNull() != "dav-calendar-push-v11")
                val payload = decode(f[1])
                val reply = DavCalendarReplyPlan.decode(f[2])
                require(payload.reply == null &&
                    payload.nativeFields != null &&
                    reply.edits.keys.all { it in payload.nativeFields })
                // Adds the participation fields back only to entities that have a reply edit,
                // mirroring what encode stripped.
                val nativeFields = payload.nativeFields.mapValues { (entity, base) ->
                    base + if (entity in reply.edits)
                        davCalendarEditableParticipationFields else emptySet()
                }
                val decoded = payload.copy(nativeFields = nativeFields, reply = reply)
                require(decoded.encode() == raw)
                return decoded
            }
            if (f.size == 3 && f[0] == "dav-calendar-push-v10") {
                require(CollectionFields.decode(f[1]).firstOrNull() != "dav-calendar-push-v10")
                val payload = decode(f[1])
                require(payload.keepRequestId.isNotEmpty() && payload.nativeFields != null)
                // Each mask entry must be a key with a non-empty set of native date fields. The
                // later set-size comparison rejects duplicate keys, and every key must exist in
                // nativeFields.
                val maskPairs = CollectionFields.decode(f[2]).map { encoded ->
                    val value = CollectionFields.decode(encoded)
                    require(value.size == 2)
                    val fields = CollectionFields.decode(value[1]).toSet()
                    require(fields.isNotEmpty() && fields.all { it in davCalendarNativeDateFields })
                    value[0] to fields
                }
                val mask = maskPairs.toMap()
                require(maskPairs.isNotEmpty() && maskPairs.map { it.first }.toSet().size == maskPairs.size &&
                    maskPairs.all { it.first in payload.nativeFields })
                val nativeFields = payload.nativeFields.mapValues { (entity, base) ->
                    base + (mask[entity] ?: emptySet())
                }
                val decoded = payload.copy(nativeFields = nativeFields)
                require(decoded.encode() == raw)
                return decoded
            }
            if (f.size == 3 && f[0] == "dav-calendar-push-v9") {
                // The inner record must be a v6, because kept creates require schema 2, and encode
                // rejects additions or removals alongside them.
                require(CollectionFields.decode(f[1]).firstOrNull() == "dav-calendar-push-v6")
                val payload = decode(f[1]).copy(
                    keptCreates = decodeDavCalendarKeptFrames(f[2])
                )
                require(payload.encode() == raw)
                return payload
            }
            if (f.size == 3 && f[0] == "dav-calendar-push-v8") {
                // Removals may sit on a plain schema-2 record (v6) or on one that also has
                // additions (v7).
                require(CollectionFields.decode(f[1]).firstOrNull() in setOf(
                    "dav-calendar-push-v6", "dav-calendar-push-v7"))
                val removalPairs = CollectionFields.decode(f[2]).map { encoded ->
                    val value = CollectionFields.decode(encoded)
                    require(value.size == 2)
                    value[0] to DavCalendarOccurrenceRemoval.decode(value[1])
                }
                val removals = removalPairs.toMap()
                require(removalPairs.map { it.first }.toSet().size == removalPairs.size)
                val payload = decode(f[1]).copy(nativeRemovals = removals)
                require(payload.encode() == raw)
                return payload
            }
            if (f.size == 3 && f[0] == "dav-calendar-push-v7") {
                require(CollectionFields.decode(f[1]).firstOrNull() in setOf(
                    "dav-calendar-push-v4", "dav-calendar-push-v5"))
                // Require the stored wrapper to be canonical so one byte sequence cannot have two meanings.
                val base = decode(f[1]).copy(schemaVersion = 2, nativeAdditions = CollectionFields.decode(f[2]).toSet())
                // The round-trip check makes the schema and additions restored here agree with
                // what encode would have produced.
                require(base.encode() == raw); return base
            }
            // The inner marker must be a base record, so v6 cannot wrap another wrapper.
            if (f.size == 2 && f[0] == "dav-calendar-push-v6") {
                require(CollectionFields.decode(f[1]).firstOrNull() in setOf("dav-calendar-push-v1",
                    "dav-calendar-push-v2", "dav-calendar-push-v3", "dav-calendar-push-v4", "dav-calendar-push-v5"))
                val base = decode(f[1]).copy(schemaVersion = 2); require(base.encode() == raw); return base
            }
            // v5 sets both flags, v3 only hasKept and v4 only native. These flags choose which
            // optional slots the constructor reads.
            val keptManifest = f.firstOrNull() == "dav-calendar-push-v5"
            val hasKept = keptManifest || f.firstOrNull() == "dav-calendar-push-v3"
            val native = keptManifest || f.firstOrNull() == "dav-calendar-push-v4"
            // && binds tighter than ||, so each marker is paired with its own field count, such as
            // 11 fields for v4 and 16 for v5.
            require(f.size == 9 && f[0] == "dav-calendar-push-v1" || f.size == 10 &&
                f[0] == "dav-calendar-push-v2" || keptManifest && f.size == 16 || hasKept &&
                !native && f.size == 15 || native && !hasKept && f.size == 11)
            // v1 has no index 9, so nativeFields decodes as null. Duplicate entity keys are
            // rejected instead of being silently merged by toMap.
            val fields = f.getOrNull(9)?.let { encoded ->
                val pairs = CollectionFields.decode(encoded).map {
                    val pair = CollectionFields.decode(it); require(pair.size == 2)
                    pair[0] to CollectionFields.decode(pair[1]).toSet()
                }
                require(pairs.map { it.first }.toSet().size == pairs.size)
                pairs.toMap()
            }
            // Arguments are positional and follow the encode layout. The frames are read from the
            // last field, which is index 10 for v4 and index 15 for v5.
            val payload = DavDeviceCalendarPushPayload(
                DavDeviceSource.decode(f[1]), f[2], CalendarOriginalReference.decode(f[3]),
                CalendarOriginalReference.decode(f[4]), CollectionFields.decode(f[5]).toSet(), f[6],
                f[7].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode), f[8], fields,
                if (hasKept) f[10] else "", if (hasKept) f[11] else "",
                if (hasKept) decodeDavCalendarKeptFrames(f[12]) else emptyMap(),
                if (hasKept) decodeDavCalendarKeptFrames(f[13]) else emptyMap(),
                if (hasKept) f[14].toLong() else 0L,
                if (native) decodeDavCalendarKeptFrames(f.last()) else emptyMap())
            // Re-encoding runs every validation in encode and rejects non-canonical input such as
            // unsorted participants.
            require(payload.encode() == raw); return payload
        }
    }
}
