/*
 * Wraps desktop scrollbars: a vertical one for a lazy folder list and a horizontal one for a
 * scrolling mail table, each adapting its own scroll state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun FolderScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier,
    )
}

/**
 * Callers must pass a modifier here, because unlike the folder scrollbar it has no default.
 */
@Composable
internal fun DesktopMailTableScrollbar(
    state: ScrollState,
    modifier: Modifier,
) {
    HorizontalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier,
    )
}
