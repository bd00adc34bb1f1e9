/*
 * Renders one note of a lazy grid as an outlined card, optionally framed by caption labels above
 * and below it. The invoke operator looks up the note by index, marks it active when its id equals
 * selectedId, and grows the row by 8.dp for each caption present. It then hands the card body to
 * NotesPageCardContent.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.NoteDocument

/** Grid row renderer; adds room above and below the card for the section and book captions. */
internal class ItemContent(
    private val items: List<NoteDocument>,
    private val selectedId: String,
    private val captions: Map<String, NotesCardCaptions?>,
    private val height: Dp,
    private val desktop: Boolean,
    private val enabled: Boolean,
    private val onOpen: (NoteDocument) -> Unit,
    private val onManage: (NoteDocument) -> Unit,
    private val previewLines: Int,
    private val image: String?,
    private val due: Set<String>,
    private val now: Long,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must come from a grid whose item count is items.size, or this lookup throws.
        val page = items[index]
        val active = page.id == selectedId
        val caption = captions[page.id]
        // A missing key and a null value both give no caption and no top room.
        val top = if (caption == null) 0.dp else 8.dp
        // Example: height 100.dp with both section and book gives a 116.dp row and an 8.dp inset
        // on each side of the card.
        val bottom = if (caption?.book == null) 0.dp else 8.dp
        Box(
            Modifier.fillMaxWidth().height(height + top + bottom),
        ) {
            OutlinedCard(
                colors = CardDefaults.outlinedCardColors(
                    containerColor = if (active) MorgaAppearance.selected else Color.White,
                ),
                modifier = Modifier.fillMaxSize().padding(top = top, bottom = bottom),
            ) {
                // The content object is built and then invoked at once with the card's column
                // scope as receiver.
                NotesPageCardContent(
                    desktop = desktop, enabled = enabled, onOpen = { onOpen(page) }, page = page,
                    onManage = { onManage(page) }, active = active, previewLines = previewLines,
                    image = image.orEmpty(), due = due, now = now,
                )(this)
            }
            caption?.let {
                // Each label is aligned to an edge of the box, so it sits in the padding left
                // outside the card.
                NotesCardCaption(it.section, if (active) MorgaAppearance.selected else Color.White, Modifier.align(Alignment.TopCenter))
                it.book?.let { book ->
                    NotesCardCaption(book, if (active) MorgaAppearance.selected else Color.White, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
}
