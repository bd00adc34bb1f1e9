/*
 * Renders one row of a mail list as the item lambda of a lazy list, receiving the row's position.
 * Sender, subject and snippet are looked up through designText with keys built from the id at that
 * position. The unread and search filters can hide a row, and a click writes the selection through
 * OnSelectAction into caller-owned states that other composables observe. On desktop a secondary
 * click opens a dropdown built by MenuContent.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class MailItemContent(
    private val items: List<String>,
    private val desktop: Boolean,
    private val unreadState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val selectedState: MutableState<Int>,
    private val readingState: MutableState<Boolean>,
    private val i18n: MorgaI18n,
    private val noticeState: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        // Only position 0 counts as unread: with the unread filter on, every other position
        // returns before drawing anything, divider included. Search ignores case, so the query
        // "anna" keeps a row whose sender is "Anna".
        val subject = designText("subject_$id")
        val sender = designText("sender_$id")
        // Skip entries hidden by the unread-only filter or not matching the search query
        if ((unreadState.value && index != 0) || (queryState.value.isNotBlank() && !subject.contains(queryState.value, true) && !sender.contains(queryState.value, true))) return
        // The menu flag survives recomposition for this row; CloseMenuAction and MenuContent
        // receive the same state object, so both can close the menu.
        val menuState = remember { mutableStateOf(false) }
        var menuExpanded by menuState
        // The highlight appears only on desktop; elsewhere a click still updates selectedState but
        // the row stays white.
        val rowModifier = Modifier.fillMaxWidth().background(if (selectedState.value == index && desktop) MorgaDesign.selected else Color.White)
        val interactionModifier = if (desktop) Modifier.secondaryClick { menuExpanded = true } else Modifier
        // Keyed by index, so the click handler keeps its identity across recompositions of the
        // same position.
        val openMessage = remember(index) { OnSelectAction(index, selectedState, readingState) }
        Column(Modifier.then(rowModifier).then(interactionModifier).clickable(onClick = openMessage).padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Position 0 gets inverted colours and a bold subject below; the tile shows the
                // first character of sender, or nothing when sender is empty.
                val avatarColor = if (index == 0) MorgaDesign.blue else MorgaDesign.selected
                Box(Modifier.size(36.dp).background(avatarColor, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    Text(sender.take(1), color = if (index == 0) Color.White else MorgaDesign.blue, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Text(sender, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // The time is picked by position from a fixed three-entry list rather than from
                // the item.
                Text(listOf("09:41", "09:12", "08:30")[index], color = MorgaDesign.muted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(12.dp))
            Text(subject, fontWeight = if (index == 0) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(5.dp))
            Text(designText("snippet_$id"), color = MorgaDesign.muted, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            val showMenu = menuExpanded
            val closeMenu = remember { CloseMenuAction(menuState) }
            val menuItems = MenuContent(i18n, menuState, noticeState)
            DropdownMenu(expanded = showMenu, onDismissRequest = closeMenu, content = menuItems)
        }
        // The divider sits outside the padded Column, so it spans the full width and is skipped
        // together with a filtered row.
        HorizontalDivider(color = MorgaDesign.line)
    }
}
