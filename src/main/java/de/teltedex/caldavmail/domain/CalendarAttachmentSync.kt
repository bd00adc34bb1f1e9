package de.teltedex.caldavmail.domain

internal const val CALENDAR_ATTACHMENT_MAX_BYTES = 5 * 1024 * 1024

/**
 * 20 MB in total against 5 MB each, so at least four full-size attachments fit.
 */
internal const val CALENDAR_ATTACHMENTS_TOTAL_BYTES = 20 * 1024 * 1024

private val teamFileId = Regex("[a-f0-9]{64}")

private val teamFileKey = Regex("[A-Za-z0-9+/]{43}=")

/**
 * Plain events carry inline data only; any team file reference is rejected.
 */
internal fun validateCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach { attachment ->
        require(attachment.teamFile == null)
        validateCalendarAttachmentData(attachment.base64Data, attachment.size)
    }
}


private fun validateCalendarAttachmentMetadata(attachments: List<CalendarEventAttachment>) {
    require(attachments.size <= 20) { "Höchstens 20 Terminanhänge sind möglich." }
    // The sizes are summed as Long, so many large values cannot overflow Int and slip under the
    // limit.
    require(attachments.sumOf { it.size.toLong() } <= CALENDAR_ATTACHMENTS_TOTAL_BYTES) {
        "Terminanhänge dürfen zusammen höchstens 20 MB groß sein."
    }
    attachments.forEach { attachment ->
        require(attachment.fileName.isNotBlank() && attachment.mimeType.isNotBlank()) {
            "Dateiname oder Dateityp fehlt."
        }
        // Zero-byte attachments are allowed.
        require(attachment.size in 0..CALENDAR_ATTACHMENT_MAX_BYTES) {
            "Terminanhang ist zu groß."
        }
    }
}

internal const val TEAM_CALENDAR_FILE_REFERENCES = "team-calendar-attachment-refs-v1"

internal fun TeamCalendarFileReference.isValid(): Boolean =
    teamFileId.matches(id) && teamFileKey.matches(key)

internal fun validateTeamCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach { attachment ->
        val teamFile = attachment.teamFile
        // A team reference must come with no inline data, so one attachment never carries both.
        if (teamFile == null) validateCalendarAttachmentData(attachment.base64Data, attachment.size)
        else require(attachment.base64Data.isEmpty() && teamFile.isValid())
    }
}
