/*
 * Triggers loading of older mail when the user keeps dragging past the end of a scrolled list,
 * using the drag distance the child list could not use.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class MailListLoadAtEndConnection(
    private val currentPaging: State<MailboxPaging?>,
) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // A value below -0.5 means an upward drag was left over after the list hit its end. Flings
        // and programmatic scrolls are ignored.
        if (source == NestedScrollSource.UserInput && available.y < -0.5f) {
            // Skipped while a load runs or no older mail exists, so repeated drag events don't
            // start overlapping loads.
            currentPaging.value?.takeIf { it.canLoadOlder && !it.loading }?.loadOlder?.invoke()
        }
        // Consumes nothing, so parent connections still see the full leftover delta.
        return Offset.Zero
    }
}
