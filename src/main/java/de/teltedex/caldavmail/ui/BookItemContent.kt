/*
 * Draws one address-book row of a lazy list, picked by index from items. Clicking the row rewrites
 * the shared transferTargets set: in move mode it becomes just that book, otherwise the book is
 * toggled in or out. The radio button or checkbox only reflects whether the book is in that set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class BookItemContent(
    private val items: List<BookSelection>,
    private val move: Boolean,
    private val selectedDeviceKeys: MutableState<Set<String>>,
    private val transferTargets: MutableState<Set<BookSelection>>,
    private val bookLabels: Map<BookSelection, String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val selection = items[index]
        ListItem(
            headlineContent = { Text(bookLabels[selection].orEmpty()) },
            modifier = Modifier.clickable {
                // The set is read at click time. For example, when copying with {A}, clicking B
                // gives {A, B}, then clicking A gives {B}; when moving with {A}, clicking B gives
                // {B}.
                val targets = transferTargets.value
                // Moving allows a single target book, copying allows several.
                transferTargets.value = when {
                    move -> setOf(selection)
                    selection in targets -> targets - selection
                    else -> targets + selection
                }
            },
            supportingContent = if (selection.book.synchronized) {
                { Text(tr("contacts.synchronized")) }
            } else {
                null
            },
            leadingContent = {
                val checked = selection in transferTargets.value
                if (move) {
                    // With a null onClick the control takes no taps of its own, so the row's
                    // clickable alone changes the selection.
                    RadioButton(selected = checked, onClick = null)
                } else {
                    Checkbox(checked = checked, onCheckedChange = null)
                }
            },
        )
    }
}
