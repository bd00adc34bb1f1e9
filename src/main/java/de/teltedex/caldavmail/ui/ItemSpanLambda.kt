package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.teltedex.caldavmail.domain.NoteDocument

/** Maps a grid index to the span computed for the note at that index. */
private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, NoteDocument) -> GridItemSpan,
    private val items: List<NoteDocument>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for the same list the grid was given; an out-of-range index throws
     * here.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
