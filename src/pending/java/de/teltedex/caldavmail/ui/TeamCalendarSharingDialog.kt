package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.calendarShareBufferMinutes

// Shows the before and after time buffer pickers for a calendar share.
@Composable
private fun CalendarShareBufferPickers(
    value: CalendarShareTimeBuffers,
    enabled: Boolean,
    onChange: (CalendarShareTimeBuffers) -> Unit
) {
    // Each picker copies the whole value and replaces only its own field, so changing one buffer
    // keeps the other as passed in.
    CalendarTimeBufferPicker(
        labelKey = "team_calendar.buffer_before",
        valueMinutes = value.beforeMinutes,
        options = calendarShareBufferMinutes,
        enabled = enabled,
        onValueChange = { minutes -> onChange(value.copy(beforeMinutes = minutes)) }
    )
    // Offers the same calendarShareBufferMinutes options as the before picker.
    CalendarTimeBufferPicker(
        labelKey = "team_calendar.buffer_after",
        valueMinutes = value.afterMinutes,
        options = calendarShareBufferMinutes,
        enabled = enabled,
        onValueChange = { minutes -> onChange(value.copy(afterMinutes = minutes)) }
    )
}
