package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers

/**
 * A null value means no explicit buffer is set.
 */
@Composable
fun CalendarTimeBufferPicker(
    label: String,
    value: Int?,
    choices: List<Int>,
    enabled: Boolean,
    inherited: Int? = null,
    onSelect: (Int?) -> Unit
) {
    // The menu closes on dismiss and on every selection.
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top) {
        Text(tr(label), style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(onClick = { expanded.value = true }, enabled = enabled) {
                val display = when {
                    // A null value with a known inherited amount shows that amount in parentheses,
                    // marking it as inherited rather than chosen.
                    value == null && inherited != null -> "(${calendarTimeBufferLabel(inherited)})"
                    value == null -> tr("team_calendar.buffer_inherited")
                    else -> calendarTimeBufferLabel(value)
                }
                Text(display)
            }
            SettingsDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.heightIn(max = 360.dp)
            ) {
                // This entry is always first and reports null, which clears the explicit value
                // back to inheritance.
                DropdownMenuItem(
                    text = { Text(tr("team_calendar.buffer_inherited")) },
                    onClick = {
                        expanded.value = false
                        onSelect(null)
                    }
                )
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(calendarTimeBufferLabel(choice)) },
                        onClick = {
                            expanded.value = false
                            onSelect(choice)
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun CalendarTimeBufferSummary(
    override: CalendarEventTimeBuffers?,
    defaults: CalendarShareTimeBuffers?
) {
    // Each field falls back on its own, so an override with before 15 and after unset, over
    // defaults of 5 and 10, shows before 15 and after 10.
    val before = calendarTimeBufferLabel(override?.beforeMinutes ?: defaults?.beforeMinutes)
    val after = calendarTimeBufferLabel(override?.afterMinutes ?: defaults?.afterMinutes)
    Text(
        tr("team_calendar.buffer_summary", "before" to before, "after" to after),
        style = MaterialTheme.typography.bodySmall
    )
}
