package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope

// Confirm button of the reset dialog; the action itself runs in runTranslationAction.
@Composable
private fun TranslationActionButton(
    controller: MorgaCloudController,
    actorId: String,
    language: MutableState<String>,
    drafts: MutableState<Map<String, String>>,
    original: Map<String, String>,
    snapshot: MutableState<Map<String, String>?>,
    transferMessage: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    key: MutableState<String>,
    confirmReset: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    translationResult: MutableState<Pair<Int, Int>?>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = {
            runTranslationAction(
                scope, confirmReset, snapshot, key, controller, actorId, drafts, original, translationResult,
                transferMessage, creating, language, status, busy, error,
            )
        },
    ) {
        Text("Bestätigen")
    }
}

@Composable
private fun CancelResetButton(confirmReset: MutableState<Boolean>) {
    // Cancelling only closes the dialog and leaves drafts and selection untouched.
    TextButton(onClick = { setConfirmReset(confirmReset, false) }) {
        Text("Abbrechen")
    }
}

// Draws a thin scrollbar thumb on the right edge once the rows no longer fit.
private fun ContentDrawScope.drawScrollThumb(matches: List<String>, rowHeight: Dp, scroll: LazyListState, thumbColor: Color) {
    // Content is drawn first so the thumb paints on top of the rows.
    drawContent()
    val totalHeight = rowHeight.toPx() * matches.size
    // With no overflow there is nothing to scroll and no thumb; this also keeps the division below
    // from using a zero or negative range.
    if (totalHeight > size.height) {
        // Thumb length is the visible fraction of the list, e.g. a 400px viewport over 1600px of
        // rows gives 100px, but never shorter than 16dp so it stays visible.
        val thumbHeight = (size.height * size.height / totalHeight).coerceAtLeast(16.dp.toPx())
        // Scroll position is estimated from whole rows above plus the pixel offset into the first
        // visible row, which holds because every row has the same fixed height.
        val scrolled = scroll.firstVisibleItemIndex * rowHeight.toPx() + scroll.firstVisibleItemScrollOffset
        val travel = size.height - thumbHeight
        // The scrolled fraction is clamped to 0..1 so overscroll or a stale index cannot push the
        // thumb outside the viewport.
        val offset = travel * (scrolled / (totalHeight - size.height)).coerceIn(0f, 1f)
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(size.width - 5.dp.toPx(), offset),
            size = Size(3.dp.toPx(), thumbHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}

private fun LazyListScope.translationItems(
    matches: List<String>,
    selectedTranslationKey: String,
    rowHeight: Dp,
    enabled: Boolean,
    onKeyChange: (String) -> Unit,
) = items(matches, key = { it }) { item ->
    Text(
        text = item,
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .clickable(enabled = enabled) { onKeyChange(item) },
        fontWeight = if (item == selectedTranslationKey) FontWeight.Bold else FontWeight.Normal,
    )
}
