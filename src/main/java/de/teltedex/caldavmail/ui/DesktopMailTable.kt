/*
 * Renders a desktop mail list as a table whose columns can be sorted, dragged into a new order and
 * resized. The viewport holds a temporary resize preview, derives the effective column widths from
 * the layout and the space available, and passes those widths plus a preview callback to its
 * content. The header and the rows both iterate the same width map, so cells line up under their
 * headers. The header's pointer handlers report drop targets, live resize previews and final
 * widths upward. Rows turn each column into one line of text that gains a tooltip when it is cut
 * off or when a fuller label exists.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlin.math.abs

/**
 * Column a dragged header lands on after moving [distance] dp; a neighbour is
 * passed once the drag crosses its midpoint.
 */
internal fun desktopMailColumnDropTarget(
    widths: Map<DesktopMailColumn, Int>,
    dragged: DesktopMailColumn,
    distance: Float,
): DesktopMailColumn {
    // Column order is the map's iteration order, so the width map itself defines the left-to-right
    // layout.
    val columns = widths.keys.toList()
    val index = columns.indexOf(dragged)
    // A column missing from the map, or a drag that has not moved, lands on itself.
    if (index < 0 || distance == 0f) return dragged
    // Neighbours in the direction of travel, nearest first, so the loop walks outward from the
    // dragged column.
    val candidates = if (distance > 0f) columns.drop(index + 1) else columns.take(index).asReversed()
    // The threshold for each neighbour is the centre-to-centre distance. With widths A=100, B=80
    // and C=120, dragging A right by 100 passes B (50+40=90) but not C (50+80+60=190), so the
    // result is B.
    var edge = widths.getValue(dragged) / 2f
    var target = dragged
    for (candidate in candidates) {
        val half = widths.getValue(candidate) / 2f
        // Thresholds only grow, so once one neighbour is out of reach, every farther one is too.
        if (abs(distance) < edge + half) break
        target = candidate
        edge += 2 * half
    }
    return target
}

/**
 * Returns a translation key, not display text. The header passes it through tr, and the
 * correspondent column switches to the recipients key when recipients are shown.
 */
internal fun DesktopMailColumn.displayLabel(showRecipients: Boolean): String =
    if (this == DesktopMailColumn.CORRESPONDENT && showRecipients) "mail.table_recipients" else label

@Composable
internal fun DesktopMailCellText(
    text: String,
    modifier: Modifier,
    color: Color,
    weight: FontWeight,
    style: TextStyle,
    fullLabel: String = text,
) {
    // Keyed on text, so new text resets the flag until its own layout reports overflow.
    var textIsTruncated by remember(text) { mutableStateOf(false) }
    // The tooltip reacts to the pointer only when the text is visibly cut off or when fullLabel
    // carries something other than the shown text.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(fullLabel) } },
        state = rememberTooltipState(),
        modifier = modifier,
        enableUserInput = textIsTruncated || fullLabel != text,
    ) {
        // Single line with an ellipsis. hasVisualOverflow from each layout feeds textIsTruncated.
        Text(
            text = text,
            color = color,
            fontWeight = weight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            onTextLayout = { textIsTruncated = it.hasVisualOverflow },
            style = style,
        )
    }
}

@Composable
internal fun DesktopMailTableViewport(
    layout: DesktopMailTableLayout,
    content: @Composable (
        effectiveWidths: Map<DesktopMailColumn, Int>,
        onResizePreview: (DesktopMailColumn, Int?) -> Unit,
    ) -> Unit,
) {
    val horizontalScroll = rememberScrollState()
    // Pair of column and width while a resize drag is in progress, null otherwise. Only the
    // callback passed to content writes it.
    val previewResize = remember { mutableStateOf<Pair<DesktopMailColumn, Int>?>(null) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Width in dp kept free for the vertical scrollbar. It is subtracted before measuring the
        // columns and added back to the required width.
        val scrollbarWidth = 8
        // While previewing, widths come from layout.resize(column, width) without calling the
        // header's onResize, so the drag redraws live.
        val effectiveLayout = previewResize.value?.let { (column, width) ->
            layout.resize(column, width)
        } ?: layout
        val effectiveWidths = effectiveLayout.measuredWidths((maxWidth - scrollbarWidth.dp).value)
        val requiredWidth = (effectiveWidths.values.sum() + scrollbarWidth).dp
        // The canvas is never narrower than the viewport. Wider column sets make it scroll
        // horizontally.
        val canvasWidth = maxOf(maxWidth, requiredWidth)
        val canvasOverflowsViewport = requiredWidth > maxWidth
        Column(Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .horizontalScroll(horizontalScroll),
            ) {
                Column(modifier = Modifier.width(canvasWidth).fillMaxHeight()) {
                    // The same effectiveWidths reach the content, and a null width ends the
                    // preview.
                    content(effectiveWidths) { column, width ->
                        previewResize.value = width?.let { column to it }
                    }
                }
            }
            // The horizontal scrollbar is added only when the columns do not fit.
            if (canvasOverflowsViewport) {
                DesktopMailTableScrollbar(
                    state = horizontalScroll,
                    modifier = Modifier.fillMaxWidth().height(10.dp),
                )
            }
        }
    }
}

@Composable
internal fun DesktopMailTableHeader(
    sort: DesktopMailSort,
    showRecipients: Boolean,
    widths: Map<DesktopMailColumn, Int>,
    onSort: (DesktopMailColumn) -> Unit,
    onMove: (DesktopMailColumn, DesktopMailColumn) -> Unit,
    onResizePreview: (DesktopMailColumn, Int?) -> Unit,
    onResize: (DesktopMailColumn, Int) -> Unit,
) {
    val density = LocalDensity.current
    // The pointer handlers restart only when the column or density changes, so they read widths
    // and callbacks through these holders (DesktopMailColumnDragHandler/ResizeHandler).
    val currentWidths = rememberUpdatedState(widths)
    val currentReorder = rememberUpdatedState(onMove)
    val currentResizePreview = rememberUpdatedState(onResizePreview)
    val currentResize = rememberUpdatedState(onResize)
    // Shared with the drag handler, which sets the column under the drag. The matching header cell
    // is then tinted with the line colour.
    val dropTargetState = remember { mutableStateOf<DesktopMailColumn?>(null) }
    val dropTarget by dropTargetState
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(MorgaAppearance.selected)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // key(column) keeps each column's remembered state and pointer handlers attached to that
        // column when the order changes.
        widths.forEach { (column, width) ->
            key(column) {
                // The active sort column shows an arrow whose direction follows sort.descending.
                val active = column == sort.column
                val label = tr(column.displayLabel(showRecipients))
                Row(
                    modifier = Modifier
                        .width(width.dp)
                        .background(if (dropTarget == column) MorgaAppearance.line else Color.Transparent),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dragging and clicking to sort share the label area. The resize grip is a
                    // sibling box, so resizing does not trigger a sort.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .pointerInput(column, density, block = DesktopMailColumnDragHandler(column, dropTargetState, currentReorder, density, currentWidths))
                            .clickable { onSort(column) }
                            .semantics { selected = active }
                            .padding(start = 4.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = label,
                            color = MorgaAppearance.blue,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (active) Text(if (sort.descending) " ↓" else " ↑", color = MorgaAppearance.blue)
                    }
                    val resizeDescription = tr("mail.table_resize_column")
                    // A 9 dp grip with a resize cursor and a content description, drawing a 1 dp
                    // separator line in its centre.
                    Box(
                        modifier = Modifier
                            .width(9.dp)
                            .height(34.dp)
                            .desktopMailResizeCursor(true)
                            .semantics { contentDescription = resizeDescription }
                            .pointerInput(column, density, block = DesktopMailColumnResizeHandler(column, currentWidths, currentResize, currentResizePreview, density)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .width(1.dp)
                                .height(20.dp)
                                .background(MorgaAppearance.line),
                        )
                    }
                }
            }
        }
    }
    HorizontalDivider(color = MorgaAppearance.line)
}

@Composable
internal fun DesktopMailTableRow(
    mail: PreviewMail,
    checked: Boolean,
    contextSelected: Boolean,
    widths: Map<DesktopMailColumn, Int>,
    mouseModifier: Modifier,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)?,
) {
    // Language used to format attachment sizes.
    val appLanguage = LocalMorgaI18n.current.language
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 38.dp)
            .background(
                when {
                    // Checked or context-selected rows take the fixed highlight, ahead of the
                    // unread shading.
                    checked || contextSelected -> Color(0xFFFFE2A0)
                    mail.unread -> MorgaAppearance.paper
                    else -> MorgaAppearance.selected
                },
            )
            .then(mouseModifier)
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .semantics { selected = checked }
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same map order as the header, so each value sits under its header.
        widths.forEach { (column, width) ->
            val value = when (column) {
                DesktopMailColumn.CORRESPONDENT -> mail.listCorrespondents
                DesktopMailColumn.SUBJECT -> mail.subject
                // A blank folder label is shown as a dash.
                DesktopMailColumn.FOLDER -> mail.folderLabel.ifBlank { "—" }
                DesktopMailColumn.ATTACHMENTS -> {
                    val bytes = mail.attachmentBytes
                    // null means the size is unknown and shows "?". Zero shows "0 MB" only when
                    // the mail is flagged as having an attachment, otherwise a dash. Any other
                    // byte count is formatted as megabytes.
                    when {
                        bytes == null -> "?"
                        bytes == 0L -> if (mail.attachment) "0 MB" else "—"
                        else -> "${formatAttachmentMb(bytes, appLanguage)} MB"
                    }
                }
                DesktopMailColumn.DATE -> mail.time
            }
            val contentModifier = Modifier
                .width(width.dp)
                .padding(horizontal = 4.dp)
            // When the attachment size is unknown, the tooltip and the accessibility text use the
            // localized size-unknown message instead of "?".
            val sizePrecheckUnavailable =
                column == DesktopMailColumn.ATTACHMENTS && mail.attachmentBytes == null
            val fullLabel = if (sizePrecheckUnavailable) tr("mail.size_unknown") else value
            DesktopMailCellText(
                text = value,
                modifier = if (sizePrecheckUnavailable) {
                    // Screen readers get the full message for the "?" cell.
                    contentModifier.semantics { contentDescription = fullLabel }
                } else {
                    contentModifier
                },
                color = MorgaAppearance.ink,
                weight = if (mail.unread) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
                fullLabel = fullLabel,
            )
        }
    }
    // Divider drawn under every row, matching the one under the header.
    HorizontalDivider(color = MorgaAppearance.line)
}
