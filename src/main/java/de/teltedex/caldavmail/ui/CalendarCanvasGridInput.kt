/*
 * Bundles the events, undated tasks, hour range, day count and highlight colours that a platform
 * canvas grid draws from.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color
import de.teltedex.caldavmail.domain.CalendarEvent

internal data class CalendarCanvasGridInput(
    val events: List<CalendarEvent>,
    val undatedTasks: List<CalendarEvent>,
    val startHour: Int,
    val endHour: Int,
    val dayCount: Int,
    val today: Color,
    val saturday: Color,
    val sunday: Color,
    val calendarColors: Map<String, String>
)
