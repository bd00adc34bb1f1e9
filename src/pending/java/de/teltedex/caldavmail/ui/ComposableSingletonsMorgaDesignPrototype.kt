/*
 * Holds a fixed set of composable lambdas as values on one object, so callers can pass the same
 * lambda instances as slot content (labels, glyphs and whole sample panels) instead of creating
 * new ones. Most entries show one Text whose string comes from designText with a key. The
 * RowScope-typed entries fit slots that run their content inside a Row. Two larger entries build
 * demo panels, a five-colour palette strip and a controls panel whose button toggle and switch
 * each keep their own remembered state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each val is initialized once, when the object is first used, so every read returns the same
 * lambda instance.
 */
internal object ComposableSingletonsMorgaDesignPrototype {
    internal val lambda_649949520: @Composable () -> Unit = { Text(designText("search")) }
    internal val lambda_1149876465: @Composable () -> Unit = { DesignGlyph(DesignIcon.Search) }
    /**
     * The RowScope receiver lets this close label go into slots that invoke their content inside a
     * Row.
     */
    internal val lambda_144441209: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    internal val lambda_844396722: @Composable () -> Unit = { Text(designText("folders")) }
    internal val lambda_253710223: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    internal val lambda_1906327702: @Composable () -> Unit = { Text(designText("actions")) }
    internal val lambda_1101109866: @Composable RowScope.() -> Unit = { Text(designText("close")) }
    internal val lambda_1499133841: @Composable () -> Unit = { Text(designText("preview")) }
    /**
     * Builds a card row with the glyph on the left, a 12.dp gap, then the title stacked over the
     * muted time line.
     */
    internal val lambda_276906769: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            DesignGlyph(DesignIcon.Calendar, MorgaDesign.blue)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(designText("review"), fontWeight = FontWeight.SemiBold)
                Text(designText("review_time"), color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    internal val lambda_1310871142: @Composable () -> Unit = { Text(designText("to")) }
    /**
     * These labels are literal strings, not designText keys, so they show exactly as written.
     */
    internal val lambda_1680735960: @Composable RowScope.() -> Unit = { Text("CC / BCC", color = MorgaDesign.blue) }
    internal val lambda_2082228884: @Composable () -> Unit = { Text("CC") }
    internal val lambda_1836021283: @Composable () -> Unit = { Text("BCC") }
    internal val lambda_506694865: @Composable () -> Unit = { Text(designText("subject")) }
    internal val lambda_1297422321: @Composable () -> Unit = { Text(designText("write")) }
    internal val lambda_2025697093: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(designText("palette"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each swatch has weight(1f), so the five share what is left after four 8.dp gaps;
                // a 352.dp row gives (352 - 32) / 5 = 64.dp per swatch. Fill and border take the
                // same MorgaDesign.control shape, so the outline follows the fill.
                listOf(MorgaDesign.ink, MorgaDesign.blue, MorgaDesign.cyan, MorgaDesign.gold, MorgaDesign.paper).forEach { color ->
                    Box(Modifier.weight(1f).height(52.dp).background(color, MorgaDesign.control).border(1.dp, MorgaDesign.line, MorgaDesign.control))
                }
            }
            Text(designText("palette_description"), color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    internal val lambda_480949682: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(designText("controls"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The state is remembered where this lambda is called, so it survives recomposition
            // but resets when the panel leaves composition. It starts true, so the second button
            // first shows as selected, and each click flips it.
            var selected by remember { mutableStateOf(true) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DesignAction(designText("primary"), primary = true, onClick = {})
                DesignAction(designText("selected"), selected = selected, onClick = { selected = !selected })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DesignAction(designText("secondary"), onClick = {})
                DesignAction(designText("disabled"), enabled = false, onClick = {})
            }
            HorizontalDivider(color = MorgaDesign.line)
            // This state is separate from selected. The Switch only moves because onCheckedChange
            // writes the new value back into it.
            var notifications by remember { mutableStateOf(true) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes all the width the Switch does not use, which pushes
                // the Switch to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(designText("notifications"), fontWeight = FontWeight.Medium)
                    Text(designText("state_description"), color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = notifications, onCheckedChange = { notifications = it })
            }
        }
    }
}
