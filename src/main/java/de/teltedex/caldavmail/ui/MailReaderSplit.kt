/*
 * Lays out two resizable desktop mail panes: folders next to content, and the message list next to
 * the reader. Each pane has a draggable, keyboard-focusable divider. When no settings object is
 * given, the two public entry points fall back to a fixed-width first pane. Otherwise they pass
 * the stored width and its update callback to DesktopMailPaneSplit. That function clamps the width
 * to bounds derived from the available space and writes each drag or arrow-key step back through
 * the callback. Nested splits share one resize-drag flag through a composition local.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Holds the drag flag of the outermost split. Inner splits reuse it instead of creating their own,
 * so the outer box's cursor modifier sees a drag in any nested divider.
 */
private val LocalMailPaneResizeDrag = compositionLocalOf<MutableState<Boolean>?> { null }

@Composable
internal fun MailReaderSplit(
    modifier: Modifier,
    settings: DesktopMailListSettings?,
    list: @Composable () -> Unit,
    reader: @Composable RowScope.() -> Unit,
) {
    if (settings == null) {
        // Without settings the list keeps a fixed width.
        Row(modifier) {
            // The reader is called directly in the Row, so as a RowScope extension it can size
            // itself against the remaining space.
            Box(Modifier.width(390.dp).fillMaxHeight()) { list() }
            reader()
        }
        return
    }

    DesktopMailPaneSplit(
        modifier = modifier,
        width = settings.splitWidth,
        onWidthChange = remember(settings) { settings::updateSplitWidth },
        minimumWidth = 250f,
        minimumRemainingWidth = 320f,
        label = tr("mail.resize_split"),
        list = list,
        reader = reader,
    )
}

@Composable
internal fun MailFolderSplit(
    modifier: Modifier,
    settings: DesktopMailListSettings?,
    folders: @Composable () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    if (settings == null) {
        Row(modifier) {
            Box(Modifier.width(238.dp).fillMaxHeight()) { folders() }
            content()
        }
        return
    }

    DesktopMailPaneSplit(
        modifier = modifier,
        width = settings.folderWidth,
        onWidthChange = remember(settings) { settings::updateFolderWidth },
        minimumWidth = 160f,
        minimumRemainingWidth = 420f,
        label = tr("mail.resize_folders"),
        list = folders,
        reader = content,
    )
}

/**
 * Reusable resizable two-pane workspace. Keyboard or pointer drag operates on
 * the primary pane.
 */
@Composable
internal fun DesktopMailPaneSplit(
    modifier: Modifier,
    width: Float,
    onWidthChange: (Float) -> Unit,
    minimumWidth: Float,
    minimumRemainingWidth: Float,
    label: String,
    list: @Composable () -> Unit,
    reader: @Composable RowScope.() -> Unit,
) {
    // Falls back to a local flag only when no enclosing split has provided one.
    val resizing = LocalMailPaneResizeDrag.current ?: remember { mutableStateOf(false) }
    BoxWithConstraints(modifier.desktopMailResizeCursor(resizing.value)) {
        val handleWidth = minOf(10.dp, maxWidth)
        val available = maxWidth - handleWidth
        // Both bounds are capped by fractions of the space, so minimum never exceeds maximum and
        // coerceIn cannot throw. At 1000dp with 250/320 this gives handle 10, available 990,
        // minimum 250 and maximum 670. At 410dp it gives available 400, minimum 180 and maximum
        // 200.
        val minimum = minOf(minimumWidth.dp, available * 0.45f)
        val maximum = available - minOf(minimumRemainingWidth.dp, available * 0.50f)
        val current = width.dp.coerceIn(minimum, maximum)
        val leftToRight = LocalLayoutDirection.current == LayoutDirection.Ltr
        // In right-to-left layouts the primary pane sits on the right, so drag and arrow
        // directions are mirrored to keep "towards the reader" widening it.
        val directionSign = if (leftToRight) 1 else -1
        val density = LocalDensity.current
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        val focused = remember { mutableStateOf(false) }
        // Lets the long-lived gesture and key handlers read the newest width and callback without
        // being restarted.
        val latestWidth = rememberUpdatedState(width)
        val latestOnWidthChange = rememberUpdatedState(onWidthChange)
        val handleCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

        // Moves the divider by [delta], keeping the primary pane within its bounds.
        fun resizeBy(delta: Dp) {
            // Clamps the stored width before adding the delta. A saved 800dp with maximum 670
            // therefore moves to 654 on one left step, instead of staying pinned at 670.
            val currentWidth = latestWidth.value.dp.coerceIn(minimum, maximum)
            val next = (currentWidth + delta).coerceIn(minimum, maximum)
            // Reports the new width only through the callback; the pane follows once the caller
            // feeds it back as width.
            latestOnWidthChange.value(next.value)
        }

        CompositionLocalProvider(LocalMailPaneResizeDrag provides resizing) {
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.width(current).fillMaxHeight()) { list() }
                // resizeBy captures minimum and maximum, so the handler is rebuilt whenever the
                // bounds change.
                val resizeDrag = remember(
                    latestWidth,
                    minimum,
                    maximum,
                    resizing,
                    directionSign,
                    density,
                    latestOnWidthChange,
                ) {
                    PointerInputEventHandler {
                        // Start, end and cancel toggle the shared flag, so the resize cursor stays
                        // on while the pointer leaves the thin handle mid-drag.
                        detectHorizontalDragGestures(
                            onDragStart = { resizing.value = true },
                            onDragEnd = { resizing.value = false },
                            onDragCancel = { resizing.value = false },
                        ) { change, dragAmount ->
                            change.consume()
                            // dragAmount is in pixels; it is mirrored first and then converted to
                            // dp to match the width units.
                            resizeBy(with(density) { (dragAmount * directionSign).toDp() })
                        }
                    }
                }
                val resizeKey = remember(
                    latestWidth,
                    minimum,
                    maximum,
                    latestOnWidthChange,
                    directionSign,
                ) {
                    { event: KeyEvent ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Key-up and other event types are left unconsumed so they propagate
                            // to other handlers.
                            false
                        } else {
                            when (event.key) {
                                Key.DirectionLeft -> {
                                    // Each arrow press moves the divider by 16dp, clamped by
                                    // resizeBy.
                                    resizeBy((-16 * directionSign).dp)
                                    true
                                }
                                Key.DirectionRight -> {
                                    resizeBy((16 * directionSign).dp)
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                }
                Box(
                    Modifier.width(handleWidth).fillMaxHeight().desktopMailResizeCursor(true)
                        .hoverable(interactionSource)
                        .onGloballyPositioned { handleCoordinates.value = it }
                        .pointerInput(density, directionSign, minimum, maximum, block = resizeDrag)
                        .onFocusChanged { focused.value = it.isFocused }
                        .onKeyEvent(resizeKey)
                        .focusable()
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center,
                ) {
                    // Draws a 1dp line in the line colour, which thickens to 2dp and turns blue
                    // while the handle is hovered or focused.
                    Box(
                        Modifier
                            .width(if (hovered || focused.value) 2.dp else 1.dp)
                            .fillMaxHeight()
                            .background(if (hovered || focused.value) MorgaAppearance.blue else MorgaAppearance.line)
                    )
                }
                reader()
            }
        }
    }
}
