package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Captions for a notes card: its section and, optionally, its book. */
internal data class NotesCardCaptions(val section: String, val book: String?)

/** A caption on the top or bottom edge of a notes card, on the card's colour so it covers the border. */
@Composable
internal fun NotesCardCaption(text: String, color: Color, modifier: Modifier) {
    Text(text, modifier.background(color).padding(horizontal = 6.dp), MorgaAppearance.muted, style = MaterialTheme.typography.labelSmall,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}
