/*
 * Links an invitation received in a mail account to the calendar resource it was assigned to. The
 * link encodes to a versioned field list and decodes back from it. Because decode goes through the
 * constructor, decoded payloads face the same validation as new links.
 */
package de.teltedex.caldavmail.domain

data class CalendarSeriesLink(
    val mailAccount: String,
    val invitationUid: String,
    val invitationOrganizer: String,
    val calendarUrl: String,
    val calendarLogin: String,
    val resourceUrl: String,
    val targetUid: String,
    val targetOrganizer: String,
) {
    init {
        // Every field must be non-blank and at most 8192 characters long. It must also contain no
        // character below space and no DEL.
        require(
            listOf(
                mailAccount,
                invitationUid,
                invitationOrganizer,
                calendarUrl,
                calendarLogin,
                resourceUrl,
                targetUid,
                targetOrganizer,
            ).all { it.isNotBlank() && it.length <= 8 * 1_024 && it.none { c -> c < ' ' || c == '\u007f' } },
        )
        require(
            calendarUrl.startsWith("https://") &&
                resourceUrl.startsWith("https://"),
        )
    }

    internal fun matches(
        account: String,
        uid: String,
        organizer: String,
    ): Boolean = mailAccount == account &&
        invitationUid == uid &&
        invitationOrganizer.equals(organizer, ignoreCase = true)

    internal fun encode(): String = CollectionFields.encode(
        "calendar-series-link-v1",
        mailAccount,
        invitationUid,
        invitationOrganizer,
        calendarUrl,
        calendarLogin,
        resourceUrl,
        targetUid,
        targetOrganizer,
    )

    companion object {
        internal fun decode(payload: String): CalendarSeriesLink {
            val fields = CollectionFields.decode(payload)
            // Expects the version tag followed by the eight properties in encode order. Any other
            // count or tag throws IllegalArgumentException.
            require(fields.size == 9 && fields.first() == "calendar-series-link-v1")
            return CalendarSeriesLink(
                mailAccount = fields[1],
                invitationUid = fields[2],
                invitationOrganizer = fields[3],
                calendarUrl = fields[4],
                calendarLogin = fields[5],
                resourceUrl = fields[6],
                targetUid = fields[7],
                targetOrganizer = fields[8],
            )
        }
    }
}
