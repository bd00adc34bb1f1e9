package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Label of a calendar entry: the active entry reads "review" in white, the others "focus" in ink.
@Composable
private fun designCalendarEntry(index: Int, activeIndex: Int) {
    Column(modifier = Modifier.padding(7.dp)) {
        // Label and colour test the same condition, so change them together; when activeIndex
        // matches no index, every entry reads "focus".
        Text(designText(if (index == activeIndex) "review" else "focus"), color = if (index == activeIndex) Color.White else MorgaDesign.ink, maxLines = 2, style = MaterialTheme.typography.labelMedium)
    }
}
