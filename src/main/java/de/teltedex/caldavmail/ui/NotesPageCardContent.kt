/*
 * Draws the body of one note page's card: a title row with the page's markers, then a muted
 * preview of its first elements. The constructor holds all the inputs, and invoke composes them
 * inside the caller's column. Open and manage callbacks are bound to this page and handed to the
 * shared item-action modifier, together with the desktop and enabled flags.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.NoteDocument

internal class NotesPageCardContent(
    private val desktop: Boolean,
    private val enabled: Boolean,
    private val onOpen: (String) -> Unit,
    private val page: NoteDocument,
    private val onManage: (String) -> Unit,
    private val active: Boolean,
    private val previewLines: Int,
    private val image: String,
    private val due: Set<String>,
    private val now: Long,
)
{
    @Composable
    operator fun invoke(scope: ColumnScope)
    {
        // Remembered on onOpen and page, so the same action object is reused across recompositions
        // until either one changes.
        val openAction: () -> Unit = remember(onOpen, page) { OpenPageAction(onOpen, page) }
        val manageAction: () -> Unit = remember(onManage, page) { ManagePageAction(onManage, page) }
        // Rebuilt only when active flips, so accessibility services report the card as selected
        // exactly while active is true.
        val semanticsAction: SemanticsPropertyReceiver.() -> Unit = remember(active) { { selected = active } }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp),
               modifier = Modifier
                          .fillMaxSize()
                          .notesItemActions(desktop, enabled, openAction, manageAction)
                          .semantics(properties = semanticsAction)
                          .padding(10.dp))
        {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The title takes the width left over by the markers and ellipsizes after two
                // lines.
                Text(text = page.title,
                     maxLines = 2,
                     overflow = TextOverflow.Ellipsis,
                     style = MaterialTheme.typography.titleSmall,
                     modifier = Modifier.weight(1f))
                // A page counts as due when its id is in the due set.
                NotesPageMarkers(page, page.id in due, now)
            }
            val elements = page.elements
            val checklist = page.checklist
            // Preview text built from the first previewLines elements of the page
            val snippet: String = remember(elements, checklist, previewLines, image) {
                // With previewLines 3 and five elements, the snippet holds three elements joined
                // by newlines. With 0 it is empty, and a negative count makes take throw.
                page.elements.take(previewLines).joinToString("\n", transform = PageSnippetFormatter(page, image))
            }
            // The snippet is capped at previewLines display lines too, since a single element can
            // wrap over several lines.
            Text(text = snippet,
                 maxLines = previewLines,
                 overflow = TextOverflow.Ellipsis,
                 color = MorgaAppearance.muted,
                 style = MaterialTheme.typography.bodySmall)
        }
    }
}
