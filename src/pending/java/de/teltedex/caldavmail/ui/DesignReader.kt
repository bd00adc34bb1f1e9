/*
 * Renders a reader pane for one of three demo messages, picked by index, whose key is spliced into
 * the designText lookups for subject and sender. The desktop flag widens the padding, adds a
 * header row with an optional pop-out button, enlarges the subject headline and adds a forward
 * action. Layout is a column of header, scrollable message area and a bottom action row whose
 * clicks go to the caller's callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Reader pane: optional header row, scrollable subject and sender block,
// and the reply, forward and more actions.
@Composable
internal fun DesignReader(
  index: Int,
  desktop: Boolean,
  onReply: () -> Unit,
  onMore: () -> Unit,
  onPopOut: (() -> Unit)?,
  modifier: Modifier,
) {
  // Demo message keys, selected by index
  val keys = listOf("lea","team","jonas")
  // Index must be 0, 1 or 2, or this throws IndexOutOfBoundsException; for example, index 1 gives
  // "team", so the subject text comes from designText("subject_team").
  val key = keys[index]
  Column(modifier.fillMaxHeight().padding(if (desktop) 24.dp else 16.dp)) {
    if (desktop) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(designText("message"), Modifier.weight(1f), color = MorgaDesign.muted, style = MaterialTheme.typography.labelSmall)
        // The pop-out button appears only on desktop and only when a callback is supplied, shown
        // as an icon-only Forward action.
        if (onPopOut != null) DesignAction(designText("pop_out"), DesignIcon.Forward, iconOnly = true, onClick = onPopOut)
      }
    }
    // Weight 1f gives the scroll area all height left over, so the action row below stays pinned
    // at the bottom while the message scrolls.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
      Spacer(Modifier.height(20.dp))
      Text(designText("subject_$key"), style = if (desktop) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(20.dp))
      Text(designText("sender_$key"), fontWeight = FontWeight.SemiBold)
      // Only the "to" label is looked up; the address and time are fixed text appended to it.
      Text(designText("to") + ": demo@morga.test · 09:41", color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
      Spacer(Modifier.height(24.dp))
      HorizontalDivider(color = MorgaDesign.line)
      Spacer(Modifier.height(24.dp))
      Surface(shape = MorgaDesign.panel, color = Color.White, border = BorderStroke(1.dp, MorgaDesign.line)) {
        // The message body is drawn by readerSurfaceContent inside a white bordered panel.
        readerSurfaceContent(desktop, key, index)
      }
      Spacer(Modifier.height(20.dp))
    }
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      DesignAction(designText("reply"), DesignIcon.Reply, primary = true, onClick = onReply)
      // Forward appears only on desktop, and its click calls onReply.
      if (desktop) DesignAction(designText("forward"), DesignIcon.Forward, onClick = onReply)
      DesignAction(designText("more"), DesignIcon.More, iconOnly = true, onClick = onMore)
    }
  }
}
