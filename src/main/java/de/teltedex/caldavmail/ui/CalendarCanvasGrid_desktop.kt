/*
 * Desktop grid entry point; it draws nothing and ignores all its arguments.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Always returns false, and never calls any callback, whatever input, editing state or modifier it
 * gets.
 */
@Composable
internal fun PlatformCanvasCalendarGrid(
    input: CalendarCanvasGridInput,
    editing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    onNewEvent: (Long) -> Unit,
    onOpenEvent: (CalendarEvent) -> Unit,
    onSelectEvent: (CalendarEvent) -> Unit,
    onVisibleDay: (Int) -> Unit,
    modifier: Modifier
): Boolean = false
