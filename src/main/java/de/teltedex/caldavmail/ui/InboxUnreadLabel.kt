package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Unread count shown beside the inbox label; a negative count means it is unknown. */
data class InboxUnreadCounts(val unread: Int)

/** The inbox label with its unread count, shown only above zero like the other folders' badges. */
@Composable
fun InboxUnreadLabel(
    label: String,
    counts: InboxUnreadCounts,
    modifier: Modifier = Modifier,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = 1,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The label may shrink and ellipsize so the count stays visible. With fill = false a short
        // label does not stretch across the row.
        Text(label, Modifier.weight(1f, fill = false), color = color, fontWeight = weight, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
        // Zero and the negative "unknown" count (for example -1) both show no number.
        if (counts.unread > 0) Text(counts.unread.toString(), Modifier.padding(start = 6.dp), color = color)
    }
}
