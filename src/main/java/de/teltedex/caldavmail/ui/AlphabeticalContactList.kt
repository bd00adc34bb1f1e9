/*
 * Shows contacts in a scrolling list grouped under letter headers, with a side rail of letters for
 * jumping between groups and avatars that show either a photo or initials. contactListSections
 * sorts and groups the entries once and records where each group's header sits in the flat list,
 * and letterAt maps a list position back to its group's letter. AlphabeticalContactList builds its
 * list items from those sections, highlights the rail letter of the first visible row, and scrolls
 * to a header when the rail reports a pick. While the rail reports a drag, a bubble showing the
 * dragged letter is drawn over the list.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries go into the group of their sort key's first character, uppercased, or into "#" if that
 * character is not a letter or the key is empty. "#" sorts last. For example, keys "adam", "anna",
 * "bob" and "1x" give A at listIndex 0 with items 1 and 2, B at 3 with item 4, and # at 5.
 */
internal fun <T> contactListSections(entries: List<T>, displayName: (T) -> String): List<ContactListSection<T>> {
    var nextListIndex = 0
    return entries.map { entry -> entry to alphabeticalSortKey(displayName(entry)) }
        .sortedBy { (_, key) -> key }
        .groupBy { (_, key) -> key.firstOrNull()?.takeIf(Char::isLetter)?.uppercase() ?: "#" }
        .entries
        .sortedWith(compareBy({ it.key == "#" }, { it.key }))
        .map { (letter, sectionEntries) ->
            ContactListSection(letter, nextListIndex, sectionEntries.map { it.first }).also {
                // Each section takes one list slot for its header plus one per entry.
                nextListIndex += sectionEntries.size + 1
            }
        }
}

/**
 * Returns the letter of the section whose header or entries cover index, or null past the end.
 * With the example above, index 2 gives A and index 5 gives #.
 */
internal fun <T> List<ContactListSection<T>>.letterAt(index: Int): String? =
    lastOrNull { index >= it.listIndex && index - it.listIndex <= it.entries.size }?.letter

@Composable
fun <T> AlphabeticalContactList(
    entries: List<T>,
    displayName: (T) -> String,
    entryKey: (T) -> String,
    modifier: Modifier,
    showEmpty: Boolean = true,
    listState: LazyListState = rememberLazyListState(),
    row: @Composable (T) -> Unit,
) {
    val sections = remember(entries, displayName) { contactListSections(entries, displayName) }
    // derivedStateOf triggers recomposition only when the letter changes, not on every change of
    // the scroll index.
    val selectedLetter by remember(sections, listState) {
        derivedStateOf { sections.letterAt(listState.firstVisibleItemIndex) }
    }
    // Keyed on sections, so any drag is dropped when the sections are rebuilt, and a stale drag
    // index never reaches a shorter list.
    var drag by remember(sections) { mutableStateOf<ContactAlphabetDrag?>(null) }

    BoxWithConstraints(modifier.fillMaxHeight()) {
        val density = LocalDensity.current
        val railWidth = 36.dp
        // Allows 20dp per letter, capped at the available height, so three sections give a 60dp
        // rail.
        val railHeight = minOf(maxHeight, 20.dp * sections.size)
        // At a font scale of 1, 36sp plus 24dp comes to 60dp, so the 64dp floor applies; larger
        // font scales grow the bubble.
        val bubbleSize = maxOf(64.dp, with(density) { 36.sp.toDp() } + 24.dp)
        val activeDrag = drag
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = listState) {
                if (sections.isEmpty() && showEmpty) {
                    item { EmptyContactList() }
                }
                sections.forEach { section ->
                    item(key = "section:${section.letter}") {
                        Text(
                            section.letter,
                            Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surfaceContainer)
                                .padding(horizontal = 16.dp, vertical = 4.dp)
                                .semantics { heading() },
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // The "contact:" and "section:" prefixes keep entry keys apart from header
                    // keys. LazyColumn rejects duplicate keys, so entryKey must be unique across
                    // all entries.
                    items(section.entries, key = { "contact:${entryKey(it)}" }) {
                        row(it)
                    }
                }
            }
            // The rail appears only when there are at least two sections.
            if (sections.size > 1) {
                // While dragging, the dragged index is highlighted; otherwise the section of the
                // first visible row is, or none if no letter matches. A pick scrolls the list to
                // that section's header.
                ContactAlphabetRail(
                    sections.map { it.letter },
                    activeDrag?.index ?: sections.indexOfFirst { it.letter == selectedLetter }.takeIf { it >= 0 },
                    Modifier.width(railWidth).height(railHeight),
                    { sectionIndex -> listState.requestScrollToItem(sections[sectionIndex].listIndex) },
                ) { drag = it }
            }
        }
        // The bubble is placed inside the constrained box, using pixel sizes and a 12dp margin, so
        // it floats above the list and the rail.
        activeDrag?.let { active ->
            val offset = with(density) {
                contactAlphabetBubbleOffset(
                    active.position,
                    constraints.maxWidth.toFloat(),
                    constraints.maxHeight.toFloat(),
                    railWidth.toPx(),
                    bubbleSize.toPx(),
                    12.dp.toPx(),
                )
            }
            ContactAlphabetBubble(sections[active.index].letter, Modifier.absoluteOffset { offset }.size(bubbleSize))
        }
    }
}

@Composable
fun ContactListLeadingContent(
    name: String,
    photo: String? = null,
    selection: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        selection()
        ContactAvatar(name, photo)
    }
}

/**
 * The avatar is a 36dp circle that shows the loaded photo, or the initials when there is no image.
 */
@Composable
fun ContactAvatar(name: String, photo: String?) {
    // The initials take the first letters of the first and last words, so "ada mae lovelace" gives
    // "AL", "Cher" gives "C", and a blank name gives "?".
    val initials = remember(name) {
        val parts = name.split(Regex("\\s+")).filter(String::isNotBlank)
        listOfNotNull(parts.firstOrNull(), parts.takeIf { it.size > 1 }?.last())
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "?" }
    }
    val image by produceState<ImageBitmap?>(null, photo) {
        // The image is cleared first whenever photo changes, so the previous contact's picture is
        // not shown while the new one loads.
        value = null
        if (photo != null) {
            value = loadContactPhoto(photo)
        }
    }
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The initials are hidden from accessibility and the image has no description.
        image?.let {
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } ?: Text(
            initials,
            Modifier.clearAndSetSemantics {},
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
