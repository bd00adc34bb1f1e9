/*
 * Draws one row of a selectable list of translation keys inside a lazy list scope. The class holds
 * the whole key list, the selected key, a fixed row height, an enabled flag and the selection
 * callback. Item(index) looks up its key and highlights it when it equals selected. Tapping an
 * enabled row passes that key to onSelected.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class TranslationKeyListItem(
    private val items: List<String>,
    private val selected: String,
    private val rowHeight: Dp,
    private val enabled: Boolean,
    private val onSelected: (String) -> Unit
) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must be within items, or the lookup throws.
        val key = items[index]
        val isSelected = key == selected

        val background = if (isSelected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }
        // Keyed on key and onSelected, so the click lambda stays the same across recompositions
        // until either of them changes.
        val onClick = remember(key, onSelected) {
            { onSelected(key) }
        }
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(background)
            .selectable(
                selected = isSelected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            )
            .padding(horizontal = 12.dp)

        Box(
            modifier = rowModifier,
            contentAlignment = Alignment.CenterStart
        ) {
            val textColor = if (isSelected) {
                MaterialTheme.colorScheme.onSecondaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            Text(
                text = key,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
