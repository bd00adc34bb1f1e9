/*
 * Turns a calendar definition and its remote source groups into one nested CollectionFields
 * string, and reads that string back. The string holds a format tag, the calendar's own encoding,
 * and then one field per group. Each group field holds the group's reference followed by member
 * entries, and each member entry pairs a record id with an encoded link. Both directions run
 * validate, so decode rejects anything encode would refuse to write. Format version 1 carries no
 * groups and is stored as the bare calendar encoding. decodeConflict tells the two forms apart by
 * their first field.
 */
package de.teltedex.caldavmail.domain

/**
 * Serialized form of a calendar definition together with the original remote
 * source groups and their member records.
 */
data class CalendarOriginalSourcePayload(
    val calendar: MorgaCalendarDefinition,
    val groups: List<CalendarOriginalSourceGroup>,
    val formatVersion: Int = 2,
) {
    /**
     * Version 2 puts each group into a single field, so decode can find all groups by position
     * after the tag and calendar fields.
     */
    fun encode(): String {
        validate()
        if (formatVersion == 1) return calendar.encode()
        val encodedGroups = groups.map { group ->
            val members = group.members.map { member ->
                CollectionFields.encode(
                    *arrayOf(
                        member.recordId,
                        CalendarOriginalLink(group.reference.document, member.component).encode(),
                    ),
                )
            }.toTypedArray()
            CollectionFields.encode(*arrayOf(group.reference.encode(), *members))
        }.toTypedArray()
        val encoded = CollectionFields.encode(
            *arrayOf(FORMAT, calendar.encode(), *encodedGroups),
        )
        // The limit counts UTF-8 bytes rather than characters, so a character such as 'ü' uses two
        // bytes of the budget.
        require(encoded.encodeToByteArray().size <= MAX_BYTES) {
            "Das Kalenderquellen-Manifest ist zu groß."
        }
        return encoded
    }

    private fun validate() {
        // Version 1 is allowed only with an empty group list, because its encoding is the bare
        // calendar and has no place for groups.
        require(formatVersion in 1..2 && (formatVersion == 2 || groups.isEmpty()))
        require(
            calendar.id.isNotBlank() &&
                calendar.id.length <= LIMIT &&
                !calendar.id.contains('\n') &&
                !calendar.id.contains('\r') &&
                calendar.revision >= 0L,
        )
        // Decoding the calendar's own encoding checks that it round-trips. A definition that its
        // own decoder rejects therefore fails here.
        MorgaCalendarDefinition.decode(
            calendar.id,
            calendar.encode(),
        )
        validateCalendarOriginalSourceGroups(groups)
    }

    companion object {
        private const val FORMAT = "calendar-source-original-v1"
        private const val LIMIT = 200
        private const val MAX_BYTES = 1_000_000

        /**
         * Input whose first field is "calendar-source-v1" is taken as a bare definition and
         * wrapped with no groups. Any other input must be in the tagged version 2 form.
         */
        fun decodeConflict(
            id: String,
            raw: String,
            revision: Long,
        ): CalendarOriginalSourcePayload {
            // A bare calendar definition is wrapped as a format-one payload.
            return if (
                CollectionFields.decode(raw).firstOrNull() ==
                "calendar-source-v1"
            ) {
                CalendarOriginalSourcePayload(
                    calendar = MorgaCalendarDefinition.decode(
                        id,
                        raw,
                        revision,
                    ),
                    groups = emptyList(),
                    formatVersion = 1,
                )
            } else {
                decode(id, raw, revision)
            }
        }

        fun decode(
            id: String,
            raw: String,
            revision: Long,
        ): CalendarOriginalSourcePayload {
            // The character count is checked first. Because a UTF-8 encoding has at least one byte
            // per character, too-long input is rejected before any byte array is built.
            require(
                raw.length <= MAX_BYTES &&
                    raw.encodeToByteArray().size <= MAX_BYTES,
            )
            val fields = CollectionFields.decode(raw)
            // fields[0] is the tag, fields[1] is the calendar, and every later field is a group.
            require(fields.size >= 2 && fields[0] == FORMAT)
            val groups = fields.drop(2).map { groupEncoded ->
                val groupFields = CollectionFields.decode(groupEncoded)
                require(groupFields.isNotEmpty())
                val reference = CalendarOriginalRemoteReference.decode(groupFields[0])
                val members = groupFields.drop(1).map { memberEncoded ->
                    val member = CollectionFields.decode(memberEncoded)
                    require(member.size == 2)
                    val link = CalendarOriginalLink.decode(member[1])
                    // encode builds every link from its group's document and decode keeps only the
                    // component. A link that points at another document would therefore be lost
                    // silently, so it is rejected instead.
                    require(link.document == reference.document) {
                        "Komponente und Originalgeneration stimmen nicht überein."
                    }
                    CalendarOriginalSourceMember(member[0], link.component)
                }
                CalendarOriginalSourceGroup(reference, members)
            }
            val payload = CalendarOriginalSourcePayload(
                calendar = MorgaCalendarDefinition.decode(
                    id,
                    fields[1],
                    revision,
                ),
                groups = groups,
            )
            // The shared group rules also apply to decoded input, for example duplicate documents
            // or record ids.
            payload.validate()
            return payload
        }
    }
}

/**
 * recordIds spans all groups. A record id that appears in two different groups fails, not only one
 * repeated within a single group.
 */
internal fun validateCalendarOriginalSourceGroups(groups: List<CalendarOriginalSourceGroup>) {
    require(groups.size <= 100000)
    require(groups.distinctBy { it.reference.document.id }.size == groups.size)
    val recordIds = mutableSetOf<String>()
    groups.forEach { group ->
        group.reference.validate()
        require(group.members.size <= 100000)
        require(group.members.distinctBy { it.component }.size == group.members.size)
        group.members.forEach { member ->
            require(member.recordId.isNotBlank() && member.recordId.length <= 200 &&
                !member.recordId.contains('\n') && !member.recordId.contains('\r'))
            // add returns false on a repeat. If record "a" is in both group 1 and group 2,
            // validation fails at the second one.
            require(recordIds.add(member.recordId)) {
                "Ein Termin gehört zu mehreren Originalkomponenten."
            }
            // The encoded link is thrown away. The call matters only in that any exception from
            // encoding a link fails validation here.
            CalendarOriginalLink(group.reference.document, member.component).encode()
        }
    }
}
