/*
 * Builds Compose pointer-input modifiers that handle mouse gestures on mail items on desktop: Ctrl
 * or Shift primary clicks for selection, plain secondary clicks, drag-and-drop onto mailbox
 * targets, and context-menu requests. Each handler listens on the Initial pass, so it sees events
 * before child elements, and tells a click from a drag by comparing movement against the touch
 * slop. Drop targets report their root bounds to a shared MailDragState and remove themselves on
 * disposal. mailMouseActions converts pointer positions to root coordinates, so drag positions and
 * target bounds share one space.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import de.teltedex.caldavmail.domain.Mailbox

@Composable
internal fun Modifier.desktopMailSelection(onSelect: (Boolean, Boolean) -> Unit): Modifier {
    // rememberUpdatedState lets the remembered handler call the newest onSelect without restarting
    // pointer input.
    val selectState = rememberUpdatedState(onSelect)
    val handler = remember(selectState) {
        PointerInputEventHandler {
            awaitEachGesture {
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                val event = currentEvent
                val secondary = event.buttons.isSecondaryPressed
                val toggle = event.keyboardModifiers.isCtrlPressed
                val range = event.keyboardModifiers.isShiftPressed
                // Only a mouse primary press with Ctrl or Shift held and no secondary button is
                // claimed; every other gesture returns early and is left to other handlers.
                if (down.type != PointerType.Mouse || !event.buttons.isPrimaryPressed || secondary || !toggle && !range) return@awaitEachGesture
                // Consuming the down on the Initial pass hides it from child elements.
                down.consume()
                var dragged = false
                while (true) {
                    // If the tracked pointer is missing from an event, the gesture ends without
                    // selecting.
                    val change = awaitPointerEvent(pass = PointerEventPass.Initial)
                        .changes.firstOrNull { it.id == down.id }
                        ?: return@awaitEachGesture
                    // Once movement exceeds the slop, dragged stays true, so the release will not
                    // select. For example, with a slop of 18 px, a 20 px move counts as a drag.
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) dragged = true
                    change.consume()
                    if (!change.pressed) {
                        // toggle reflects Ctrl and range reflects Shift; both can be true
                        // together.
                        if (!dragged) selectState.value(toggle, range)
                        return@awaitEachGesture
                    }
                }
            }
        }
    }
    // The Unit key keeps one coroutine across recompositions, and remember(selectState) keeps the
    // handler stable.
    return pointerInput(Unit, handler)
}

/**
 * Keyed on onClick, so a new lambda instance restarts the pointer input coroutine.
 */
internal fun Modifier.secondaryClick(onClick: () -> Unit): Modifier =
    pointerInput(onClick, PointerInputEventHandler {
        awaitEachGesture {
            val press = awaitPointerEvent(PointerEventPass.Initial)
            // A gesture is handled only if its first event is a Press with the secondary button
            // held; otherwise the next gesture is awaited.
            if (press.type != PointerEventType.Press || !press.buttons.isSecondaryPressed) return@awaitEachGesture
            val down = press.changes.firstOrNull { it.changedToDownIgnoreConsumed() && it.type == PointerType.Mouse }
                ?: return@awaitEachGesture
            down.consume()
            var dragged = false
            while (true) {
                val change = awaitPointerEvent(PointerEventPass.Initial)
                    .changes.firstOrNull { it.id == down.id }
                    ?: return@awaitEachGesture
                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) dragged = true
                change.consume()
                if (!change.pressed) break
            }
            // Fires only after a release without drag; losing the pointer returns before reaching
            // this line.
            if (!dragged) onClick()
        }
    })

@Composable
internal fun mailDropTarget(mailbox: Mailbox, state: MailDragState): Modifier {
    // Keyed on state and mailbox id, so a changed id disposes and removes the old registration.
    DisposableEffect(state, mailbox.id) {
        onDispose { state.removeTarget(mailbox.id) }
    }
    // Bounds are re-reported on each global positioning, which keeps the target current after
    // layout changes.
    return Modifier.onGloballyPositioned { state.target(mailbox, it.boundsInRoot()) }
}

@Composable
internal fun mailMouseActions(
    id: String,
    drag: MailDragState,
    payload: () -> MailDragPayload,
    onDrop: (MailContextRequest) -> Unit,
    onContext: (MailContextRequest) -> Unit,
): Modifier {
    // Filled by onGloballyPositioned below and read by the handler to map pointer positions to
    // root coordinates.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val currentPayload = rememberUpdatedState(payload)
    val currentDrop = rememberUpdatedState(onDrop)
    val currentContext = rememberUpdatedState(onContext)
    val handler = remember(drag, currentPayload, id, currentDrop, currentContext) {
        PointerInputEventHandler {
            awaitEachGesture {
                while (true) {
                    val press = awaitPointerEvent(pass = PointerEventPass.Initial)
                    // Non-press events such as moves are skipped while waiting for a press within
                    // the same gesture.
                    if (press.type != PointerEventType.Press) continue
                    val down = press.changes.firstOrNull { it.changedToDownIgnoreConsumed() } ?: continue
                    val secondary = press.buttons.isSecondaryPressed
                    // A down already consumed by another handler, a non-mouse pointer, or a press
                    // with neither button ends the gesture.
                    if (down.isConsumed || down.type != PointerType.Mouse || !secondary && !press.buttons.isPrimaryPressed) return@awaitEachGesture
                    var dragged = false
                    try {
                        while (true) {
                            val change = awaitPointerEvent(pass = PointerEventPass.Initial)
                                .changes.firstOrNull { it.id == down.id } ?: break
                            // Without attached coordinates, root positions cannot be computed, so
                            // tracking stops.
                            val layout = coordinates.value?.takeIf { it.isAttached } ?: break
                            val rootPosition = layout.localToRoot(change.position)
                            // A drag starts once, on the first pressed move beyond the slop;
                            // forMouseButton receives the id and which button started it.
                            if (!dragged && change.pressed && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                                dragged = true
                                drag.start(currentPayload.value().forMouseButton(id, secondary), rootPosition)
                            }
                            if (dragged) {
                                change.consume()
                                drag.update(rootPosition)
                            }
                            if (!change.pressed) {
                                // A null result from finish means no drop is reported.
                                if (dragged) drag.finish()?.let(currentDrop.value)
                                else if (secondary) {
                                    change.consume()
                                    // A secondary release without drag requests a context menu at
                                    // the root position, with the payload marked secondary.
                                    currentContext.value(MailContextRequest(currentPayload.value().copy(secondary = true), rootPosition))
                                }
                                break
                            }
                        }
                    } finally {
                        // Runs on every exit after a drag began, including coroutine cancellation,
                        // and also after a completed finish.
                        if (dragged) drag.cancel()
                    }
                    return@awaitEachGesture
                }
            }
        }
    }
    // Coordinates are captured by this modifier before pointerInput, which restarts when id, drag
    // or handler changes.
    return Modifier.onGloballyPositioned { coordinates.value = it }
        .pointerInput(id, drag, handler)
}
