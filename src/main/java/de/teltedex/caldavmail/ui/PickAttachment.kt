/*
 * Asks the picker for one attachment, appends it only if the combined list passes team or regular
 * validation, and reports pick or validation failures through validationError; afterwards
 * pickingAttachment is set back to false.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarAttachmentPicker
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.validateCalendarAttachments
import de.teltedex.caldavmail.domain.validateTeamCalendarAttachments

internal suspend fun pickAttachment(
    picker: CalendarAttachmentPicker,
    teamSelected: Boolean,
    attachments: MutableState<List<CalendarEventAttachment>>,
    validationError: MutableState<String>,
    pickingAttachment: MutableState<Boolean>
) {
    // A null pick adds nothing and sets no error.
    runCatching { picker.pick() }
        .onSuccess { picked ->
            picked?.let { attachment ->
                val nextAttachments = attachments.value + attachment
                // Validation runs on the would-be list, so a rejected attachment never reaches
                // attachments.
                try {
                    if (teamSelected) {
                        validateTeamCalendarAttachments(nextAttachments)
                    } else {
                        validateCalendarAttachments(nextAttachments)
                    }
                    attachments.value = nextAttachments
                } catch (exception: Exception) {
                    validationError.value = exception.safeUiError()
                }
            }
        }
        .onFailure { validationError.value = it.safeUiError() }
    pickingAttachment.value = false
}
