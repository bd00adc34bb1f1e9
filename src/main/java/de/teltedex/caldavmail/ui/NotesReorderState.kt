package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlin.collections.asSequence
import kotlin.math.abs

/**
 * Reorder state for dragging notes onto one another.
 *
 * The drop target is chosen by proximity: among the cards that overlap the visible viewport, the
 * one whose centre is closest to the pointer along the main axis wins.
 *
 * Each draggable note reports its bounds via [itemModifier], the scrolling container reports its
 * on-screen frame via [viewportModifier], and the host consults [target] for the hovered id.
 * Edge auto-scroll is driven by [edgeScroll].
 */
class NotesReorderState(private val horizontal: Boolean) {

    /**
     * Entries are keyed by note id, overwritten on re-layout and removed when the note leaves
     * composition.
     */
    private val items: SnapshotStateMap<String, Rect> = mutableStateMapOf()
    private var viewport by mutableStateOf(Rect.Zero)

    private var pointer by mutableStateOf(Offset.Zero)

    /** Id of the note currently being dragged, or null when idle. */
    var source by mutableStateOf<String?>(null)
        private set

    /**
     * Id of the note the dragged one is hovering, or null. Only while a drag is active and the
     * pointer is inside the viewport: among the cards overlapping the viewport, the one whose
     * centre is nearest to the pointer along the main axis.
     */
    val target: String?
        get() {
            source ?: return null
            // The pointer is in root coordinates, the same space as the recorded item and viewport
            // rects, so these tests compare like with like.
            if (!viewport.contains(pointer)) return null
            return items.asSequence()
                .filter { (_, r) -> viewport.overlaps(r) }                // only cards that are at least partly visible
                .minByOrNull { (_, r) -> abs(axis(r.center) - axis(pointer)) }
                ?.key
        }
    private fun axis(offset: Offset): Float = if (horizontal) offset.x else offset.y

    /** Attach to the scrolling container so pointer/edge hit-testing knows its on-screen frame. */
    fun viewportModifier() = Modifier.onGloballyPositioned { viewport = it.boundsInRoot() }

    /** Attach to each draggable note to record its on-screen footprint. */
    fun itemModifier(id: String) = Modifier.composed {
        DisposableEffect(id) { onDispose { items.remove(id) } }
        Modifier.onGloballyPositioned {
            // The rect is built from positionInRoot plus the unclipped size, so it may extend outside
            // the viewport; target filters by overlap for that reason.
            items[id] = Rect(it.positionInRoot(), Size(it.size.width.toFloat(), it.size.height.toFloat()))
        }
    }

    /** A pointer went down on [id], at on-screen [origin] (root coordinates). */
    fun start(id: String, origin: Offset) {
        // The pointer is set before the source so target never reads a stale pointer from a
        // previous drag.
        pointer = origin
        source = id
    }

    /** Incremental pointer movement. */
    fun drag(delta: Offset) {
        pointer += delta
    }

    /** End or cancel the gesture, leaving no source. */
    fun cancel() {
        // The last pointer is kept, but target and the host see no drag once the source is null.
        source = null
    }

    /**
     * Signed edge auto-scroll speed during a drag, along the main axis: negative near the leading
     * edge, positive near the trailing edge, within [edge]px of it; 0 in the middle, when the
     * pointer is outside the viewport on the cross axis, or when the viewport is too small to
     * leave a middle zone.
     */
    fun edgeScroll(edge: Float): Float {
        val leading: Float
        val trailing: Float
        val position: Float
        if (horizontal) {
            leading = viewport.left; trailing = viewport.right
            position = pointer.x
            if (pointer.y !in viewport.top..viewport.bottom) return 0f
        } else {
            leading = viewport.top; trailing = viewport.bottom
            position = pointer.y
            if (pointer.x !in viewport.left..viewport.right) return 0f
        }
        // Without a middle zone the leading and trailing bands would overlap; e.g. edge = 40f on a
        // 70px viewport returns 0 rather than scrolling both ways.
        if (trailing - leading < 2 * edge) return 0f
        return when {
            // The speed grows linearly toward the edge and is capped at full speed past it; e.g.
            // edge = 40f, leading = 0f, position = 10f gives -0.75.
            position < leading + edge -> -((leading + edge - position) / edge).coerceIn(0f, 1f)
            // This mirrors the leading case; e.g. edge = 40f, trailing = 500f, position = 490f
            // gives 0.75.
            position > trailing - edge -> ((position - trailing + edge) / edge).coerceIn(0f, 1f)
            else -> 0f
        }
    }
}
