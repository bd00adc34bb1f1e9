/*
 * Lays out a scrollable design settings screen and supplies small helpers around Compose
 * MutableState holders. DesignSettings stacks a title, a description, two white bordered panels
 * and a closing platform note, taking every string from designText by key. Each get/set pair only
 * reads or writes the value of the holder passed in, so the holder's owner keeps the state and any
 * composable reading it sees the write. demoNotice routes a localized text into a notice holder
 * through setNotice. designGlyphPath turns flat coordinate pairs into a stroked polyline.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Only the outer padding depends on desktop: 28dp when true, 16dp otherwise; every other spacing
 * and style is the same on both.
 */
@Composable
internal fun DesignSettings(desktop: Boolean) {
    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // scrolls with it rather than staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (desktop) 28.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text(designText("design_title"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(designText("design_description"), color = MorgaDesign.muted)

        // Both panels share shape, white fill and a 1dp MorgaDesign.line border and differ only in
        // their keys, so a style change must be made in both.
        Surface(shape = MorgaDesign.panel, color = Color.White, border = BorderStroke(1.dp, MorgaDesign.line)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(designText("settings.scope.title"), fontWeight = FontWeight.SemiBold)
                Text(designText("settings.scope.description"), color = MorgaDesign.muted)
            }
        }
        Surface(shape = MorgaDesign.panel, color = Color.White, border = BorderStroke(1.dp, MorgaDesign.line)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(designText("settings.sync_history.title"), fontWeight = FontWeight.SemiBold)
                Text(designText("settings.sync_history.description"), color = MorgaDesign.muted)
            }
        }
        Text(designText("platform_description"), color = MorgaDesign.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Draws an open polyline, not a closed shape, from values read as x,y pairs. For points
 * 0,0,10,0,10,10 it moves to (0,0), then draws lines to (10,0) and (10,10).
 */
private fun DrawScope.designGlyphPath(color: Color, stroke: Stroke, vararg points: Float) {
    val path = Path()
    // Needs at least two values; an empty or one-value array fails on this index.
    path.moveTo(points[0], points[1])
    var index = 2
    // Steps two values at a time, so an odd count reads past the end at index + 1 and throws.
    while (index < points.size) {
        path.lineTo(points[index], points[index + 1])
        index += 2
    }
    drawPath(path, color, style = stroke)
}

/**
 * Each helper here takes the holder itself, not a copy of its value, so writes reach the caller's
 * state.
 */
private fun designActionFocused(focused: MutableState<Boolean>): Boolean { return focused.value }

private fun setDesignActionFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }

fun getMenu(menu: MutableState<Boolean>): Boolean { return menu.value }

fun setMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }

private fun getSection(section: MutableState<Int>): Int { return section.value }

private fun setSection(section: MutableState<Int>, value: Int) { section.value = value }

private fun getFolder(folder: MutableState<String>): String { return folder.value }

private fun setFolder(folder: MutableState<String>, value: String) { folder.value = value }

fun getSelected(selected: MutableState<Int>): Int { return selected.value }

fun setSelected(selected: MutableState<Int>, value: Int) { selected.value = value }

private fun getReading(reading: MutableState<Boolean>): Boolean { return reading.value }

fun setReading(reading: MutableState<Boolean>, value: Boolean) { reading.value = value }

private fun getComposing(composing: MutableState<Boolean>): Boolean { return composing.value }

private fun setComposing(composing: MutableState<Boolean>, value: Boolean) { composing.value = value }

private fun getFolderDialog(folderDialog: MutableState<Boolean>): Boolean { return folderDialog.value }

private fun setFolderDialog(folderDialog: MutableState<Boolean>, value: Boolean) { folderDialog.value = value }

private fun getActionDialog(actionDialog: MutableState<Boolean>): Boolean { return actionDialog.value }

private fun setActionDialog(actionDialog: MutableState<Boolean>, value: Boolean) { actionDialog.value = value }

fun getQuery(query: MutableState<String>): String { return query.value }

private fun setQuery(query: MutableState<String>, value: String) { query.value = value }

fun getUnread(unread: MutableState<Boolean>): Boolean { return unread.value }

private fun setUnread(unread: MutableState<Boolean>, value: Boolean) { unread.value = value }

private fun getNotice(notice: MutableState<String>): String { return notice.value }

private fun setNotice(notice: MutableState<String>, value: String) { notice.value = value }

/**
 * Overwrites any earlier notice with the design.demo_action text from i18n; it does not append.
 */
fun demoNotice(i18n: MorgaI18n, notice: MutableState<String>) {
    setNotice(notice, i18n.text("design.demo_action"))
}
