/*
 * Shows a snooze text button whose dropdown lists one item per value in calendarSnoozeMinutes,
 * each labelled in minutes, hours or days; picking an item closes the menu and then passes that
 * minute count to the caller's onSnooze.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.calendarSnoozeMinutes

/**
 * One hour in milliseconds: 60 × 60,000 = 3,600,000.
 */
const val DesktopReminderLateMillis = 60 * 60_000L

@Composable
fun DesktopCalendarSnoozeButton(
  onSnooze: (Int) -> Unit,
) {
  // Remembered across recompositions, so the menu stays open until it is dismissed or an item is
  // picked.
  var expanded by remember { mutableStateOf(false) }
  Box {
    TextButton(onClick = { expanded = true }) {
      Text(tr("calendar.reminder_snooze"))
    }
    DropdownMenu(
      expanded = expanded,
      onDismissRequest = { expanded = false },
      modifier = Modifier.heightIn(max = 360.dp),
    ) {
      DesktopCalendarSnoozeMenuItems(
        onSnooze = { minutes ->
          expanded = false
          onSnooze(minutes)
        },
      )
    }
  }
}

@Composable
fun DesktopCalendarSnoozeMenuItems(
  onSnooze: (Int) -> Unit,
) {
  calendarSnoozeMinutes.forEach { minutes ->
    val (unit, count) =
      when {
        // Integer division truncates, so 90 minutes is labelled as 1 hour and 2,880 minutes as 2
        // days, while exactly 1,440 minutes gets its own singular key.
        minutes < 60 -> "calendar.snooze_minutes" to minutes
        minutes < 24 * 60 -> "calendar.snooze_hours" to minutes / 60
        minutes == 24 * 60 -> "calendar.snooze_one_day" to 1
        else -> "calendar.snooze_days" to minutes / (24 * 60)
      }
    DropdownMenuItem(
      text = { Text(tr(unit, "count" to count)) },
      onClick = { onSnooze(minutes) },
    )
  }
}
