/*
 * Draws a calendar screen in Compose with hardcoded dates and events; a remembered integer picks a
 * day, week or month layout. The desktop flag changes the outer padding, collapses the new-event
 * button to an icon on narrow screens and sets how many weekdays the week view shows. The
 * new-event button, every month cell and every event block call the same onEvent callback, so
 * callers cannot tell which one was tapped. Friday the 6th is highlighted in every layout.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Calendar screen: header, view switcher, and either a month grid or an hour grid per day.
@Composable
internal fun DesignCalendar(desktop: Boolean, onEvent: () -> Unit) {
    // The value is an index into the day, week, month button list below, so 0 is day, 1 is week
    // and 2 is month; the screen opens on week.
    var view by remember { mutableStateOf(1) }
    // The outer padding is 24dp on desktop and 12dp otherwise, and sections are 16dp apart.
    Column(Modifier.fillMaxSize().padding(if (desktop) 24.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(designText("calendar_range"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(designText("calendar_week"), color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
            }
            // On narrow screens only the icon is shown, which keeps the header row compact.
            DesignAction(designText("new_event"), DesignIcon.New, primary = true, iconOnly = !desktop, onClick = onEvent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button stores its list position in view, so reordering this list changes the
            // meaning of 0, 1 and 2 used below.
            listOf("day", "week", "month").forEachIndexed { index, key ->
                DesignAction(designText(key), active = view == index, onClick = { view = index })
            }
        }
        // The month layout takes the remaining height through weight and splits it evenly among
        // five week rows.
        if (view == 2) {
            Column(
                Modifier.weight(1f).clip(MorgaDesign.panel).background(Color.White).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                repeat(5) { week ->
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Cells are numbered week * 7 + d + 1, so the first row runs 1 to 7 and
                        // the last cell is 35. The cell with date 6 (week 0, d 5) gets the
                        // selected fill and a 2dp gold border.
                        repeat(7) { d ->
                            val date = week * 7 + d + 1
                            Surface(
                                onClick = onEvent,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                shape = MorgaDesign.control,
                                color = if (date == 6) MorgaDesign.selected else Color.White,
                                border = BorderStroke(if (date == 6) 2.dp else 1.dp, if (date == 6) MorgaDesign.gold else MorgaDesign.line),
                            ) { dayCellContent(date) }
                        }
                    }
                }
            }
        } else {
            Row(
                Modifier.weight(1f).clip(MorgaDesign.panel).background(Color.White).border(1.dp, MorgaDesign.line, MorgaDesign.panel),
                verticalAlignment = Alignment.Top,
            ) {
                // The 56dp top padding clears the 54dp day header. Each label is 68dp tall like a
                // slot, so labels 8:00 through 15:00 line up with the eight rows.
                Column(Modifier.width(42.dp).fillMaxHeight().padding(top = 56.dp)) {
                    repeat(8) { hour ->
                        Text("${hour + 8}:00", Modifier.height(68.dp).padding(start = 4.dp), color = MorgaDesign.muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Day view shows one column. Week view shows five days on desktop and three on
                // mobile.
                val days = if (view == 0) listOf("fri") else if (desktop) listOf("mon", "tue", "wed", "thu", "fri") else listOf("wed", "thu", "fri")
                // In each case this index points at the fri entry of the list above.
                val activeIndex = if (view == 0) 0 else if (desktop) 4 else 2
                days.forEachIndexed { index, key ->
                    Column(
                        Modifier.weight(1f).fillMaxHeight()
                            .background(if (index == activeIndex) MorgaDesign.selected.copy(alpha = 0.55f) else Color.White)
                            .border(0.5.dp, MorgaDesign.line),
                    ) {
                        // The date is 6 in day view. On desktop it is index + 2, giving mon 2
                        // through fri 6. On mobile it is index + 4, giving wed 4 through fri 6.
                        // Friday is therefore always 6, which matches the highlighted month cell.
                        Text(
                            "${designText(key)}  ${if (view == 0) 6 else if (desktop) index + 2 else index + 4}",
                            Modifier.fillMaxWidth().height(54.dp).padding(10.dp),
                            color = MorgaDesign.ink,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Each day column has its own remembered scroll state and scrolls on its
                        // own.
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            repeat(8) { slot ->
                                Box(
                                    Modifier.fillMaxWidth().height(68.dp).border(0.5.dp, MorgaDesign.line),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // Blocks appear in the active column at slot 1 (9:00), in
                                    // column 0 at slot 3 (11:00) and in column 1 at slot 2
                                    // (10:00). In day view the only column is both active and
                                    // index 0, so it shows blocks at 9:00 and 11:00.
                                    if ((index == activeIndex && slot == 1) || (index == 0 && slot == 3) || (index == 1 && slot == 2)) {
                                        // Blocks in the active column are blue with a 2dp gold
                                        // border. Other blocks use paper with a 1dp line border.
                                        Surface(
                                            onClick = onEvent,
                                            modifier = Modifier.fillMaxSize().padding(4.dp),
                                            shape = RoundedCornerShape(8.dp),
                                            color = if (index == activeIndex) MorgaDesign.blue else MorgaDesign.paper,
                                            border = BorderStroke(if (index == activeIndex) 2.dp else 1.dp, if (index == activeIndex) MorgaDesign.gold else MorgaDesign.line),
                                        ) { dayMarker(index, activeIndex) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
