/*
 * Builds the Compose UI for picking a mail folder from a hierarchical tree: a search field, a
 * scrollable list of indented folder rows, a short list of recent transfer targets, and a dialog
 * that combines them. rememberMailboxTreePresentation turns the flat folder list into visible rows
 * and a toggle callback, and it keeps the expansion state across recompositions. MailboxTreeList
 * renders those rows as MailboxTreeEntry items in a LazyColumn and scrolls once to the selected
 * folder. MailboxTreePickerDialog owns the search query and feeds it to both the search field and
 * the list.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxTreeRow
import de.teltedex.caldavmail.domain.mailboxPathLabel
import de.teltedex.caldavmail.domain.mailboxTree
import de.teltedex.caldavmail.domain.mailboxTreeRevealIds
import de.teltedex.caldavmail.domain.sameImapFolderPath
import de.teltedex.caldavmail.domain.visibleMailboxTreeRows

/** Transfer targets without the local outbox; the source folders stay listed but unselectable. */
fun mailTransferTargets(
    folders: List<Mailbox>,
    sourceIds: Set<String> = emptySet(),
): List<Mailbox> =
    folders.filter { it.id != "morga-local-outbox" }.map { folder ->
        if (sourceIds.any { source -> sameImapFolderPath(source, folder.id) }) folder.copy(selectable = false)
        else folder
    }

/**
 * Keeps the order of recentIds and drops duplicates before dropping unknown ids, then caps the
 * result at three. For example, recentIds [a, b, a, x, c, d] with x unknown becomes [a, b, x, c,
 * d], then [a, b, c, d], then [a, b, c].
 */
fun recentTransferTargets(folders: List<Mailbox>, recentIds: List<String>): List<Mailbox> {
    // Only selectable folders other than the local outbox can match. If two folders share an id,
    // associateBy keeps the last one.
    val selectable = folders.filter { folder -> folder.selectable && folder.id != "morga-local-outbox" }.associateBy { it.id }
    return recentIds.distinct()
        .mapNotNull(selectable::get)
        .take(3)
}

/**
 * With no folders this draws nothing, not even the header or the divider. Otherwise the column is
 * capped at 168dp and scrolls when there are more entries.
 */
@Composable
fun RecentTransferTargets(folders: List<Mailbox>, onSelect: (Mailbox) -> Unit) {
    if (folders.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 168.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            tr("mail.recent_folders"),
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        folders.forEach { folder ->
            DropdownMenuItem(
                text = { Text(mailboxPathLabel(folder)) },
                onClick = { onSelect(folder) },
                leadingIcon = { MorgaSymbol(MorgaIcon.FOLDER, LocalContentColor.current) },
            )
        }
    }
    // The divider sits outside the capped column, so it stays visible below the list even while
    // the list scrolls.
    HorizontalDivider()
}

@Composable
fun MailboxTreeSearch(
    query: String,
    onQuery: (String) -> Unit,
) {
    // The trailing icon is null for an empty query, so the clear button appears only once there is
    // text to clear.
    OutlinedTextField(
        query,
        onQuery,
        label = { Text(tr("folder.search")) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        trailingIcon = if (query.isNotEmpty()) {
            {
                // The label is looked up here so the semantics block below only has to assign it.
                val clearLabel = tr("folder.clear_search")
                IconButton(
                    onClick = { onQuery("") },
                    modifier = Modifier.semantics { contentDescription = clearLabel },
                ) { MorgaSymbol(MorgaIcon.DELETE, LocalContentColor.current) }
            }
        } else {
            null
        },
    )
}

@Composable
internal fun rememberMailboxTreePresentation(
    folders: List<Mailbox>,
    revealIds: Set<String> = emptySet(),
    query: String = "",
    key: Any? = Unit,
): MailboxTreePresentation {
    // The tree is rebuilt only when the folders argument changes.
    val tree = remember(folders) { mailboxTree(folders) }
    val revealedNow = remember(tree, revealIds) { mailboxTreeRevealIds(tree, revealIds) }
    // The expansion state starts from the revealed ids and is reset only when key changes.
    // MailboxTreeList never passes key, so there the state lasts for the life of the composable.
    var expanded by remember(key) { mutableStateOf(revealedNow) }
    // This set is recreated on every query change, so collapses made during one search never carry
    // into the next search or into normal browsing.
    var collapsedWhileSearching by remember(query, key) { mutableStateOf(emptySet<String>()) }
    // This only adds ids to the expansion state. Folders the user has opened stay open, and
    // revealed ancestors are re-added whenever the reveal set changes.
    LaunchedEffect(revealedNow) { expanded = expanded + revealedNow }
    val rows = remember(tree, expanded, query, collapsedWhileSearching) {
        visibleMailboxTreeRows(tree, expanded, query, collapsedWhileSearching)
    }
    // With a blank query the toggle flips the id in expanded. During a search it flips the id in
    // collapsedWhileSearching instead, so clearing the search restores the earlier expansion
    // untouched.
    return MailboxTreePresentation(rows) { id ->
        if (query.isBlank()) expanded = if (id in expanded) expanded - id else expanded + id
        else {
            collapsedWhileSearching =
                if (id in collapsedWhileSearching) collapsedWhileSearching - id
                else collapsedWhileSearching + id
        }
    }
}

@Composable
fun MailboxTreeEntry(
    entry: MailboxTreeRow,
    onExpand: () -> Unit,
    onSelect: (Mailbox) -> Unit,
    selected: Boolean = false,
    marked: Boolean? = null,
    onMarked: (() -> Unit)? = null,
    dropHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
) {
    val mailbox = entry.node.mailbox
    // Rows without a mailbox, such as pure path nodes, are never selectable.
    val selectable = mailbox?.selectable == true
    val hasChildren = entry.node.children.isNotEmpty()
    val expandDescription = tr(
        if (entry.expanded) "folder.collapse" else "folder.expand",
        "folder" to entry.node.label,
    )
    // The drop highlight takes precedence over the selection colour. The start padding grows 18dp
    // per level, so depth 2 is indented 36dp.
    Row(
        modifier
            .fillMaxWidth()
            .background(
                when {
                    dropHighlighted -> Color(0xFFFFE2A0)
                    selected -> MorgaAppearance.selected
                    else -> Color.Transparent
                },
            )
            .then(if (platformMailWindowsSupported()) Modifier.activeLeadingEdge(selected) else Modifier)
            .clickable(enabled = selectable || hasChildren || onMarked != null) {
                // Marking mode takes priority over selecting, and expanding happens only for
                // non-selectable parents. When none of the three applies, the click is disabled.
                when {
                    onMarked != null -> onMarked()
                    // This cannot fail, because selectable is true only when mailbox is non-null.
                    selectable -> onSelect(requireNotNull(mailbox))
                    hasChildren -> onExpand()
                }
            }
            .semantics { if (selectable) this.selected = selected }
            .padding(start = (entry.depth * 18).dp, end = 6.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaf rows get a spacer of the same 32dp width, so folder icons and labels line up across
        // levels.
        if (hasChildren) {
            IconButton(
                onClick = onExpand,
                modifier = Modifier.width(32.dp).semantics { contentDescription = expandDescription },
            ) {
                Text(
                    if (entry.expanded) "▾" else "▸",
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        } else {
            Spacer(Modifier.width(32.dp))
        }
        // The checkbox appears only in marking mode and only for real mailboxes. It stays enabled
        // while marked, so a marked folder that is not selectable can still be unmarked. Without
        // onMarked, onCheckedChange is null and the box is display-only.
        if (marked != null && mailbox != null) {
            Checkbox(
                checked = marked,
                onCheckedChange = onMarked?.let { callback -> { _: Boolean -> callback() } },
                modifier = Modifier.size(32.dp),
                enabled = selectable || marked,
            )
            Spacer(Modifier.width(6.dp))
        }
        MorgaSymbol(MorgaIcon.FOLDER, if (selected) MorgaAppearance.blue else MorgaAppearance.muted, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        // The inbox shows a translated label instead of its folder name. When no counts are passed
        // in, it falls back to the mailbox's own unread count.
        if (useInboxLabel && mailbox?.role == MailboxRole.INBOX) {
            InboxUnreadLabel(tr("folder.inbox"), inboxCounts ?: InboxUnreadCounts(mailbox.unreadCount), Modifier.weight(1f), MaterialTheme.colorScheme.onSurface, weight = weight, maxLines = 2)
        } else {
            Text(entry.node.label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontWeight = weight, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The unread number is shown only when it is above zero.
            mailbox?.takeIf { it.unreadCount > 0 }?.let { Text(it.unreadCount.toString(), Modifier.padding(start = 6.dp)) }
        }
    }
}

@Composable
fun MailboxTreeList(
    folders: List<Mailbox>,
    query: String,
    revealIds: Set<String>,
    selectedId: String? = null,
    markedIds: Set<String>? = null,
    onMarked: ((String) -> Unit)? = null,
    onSelect: (Mailbox) -> Unit,
    modifier: Modifier = Modifier,
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
) {
    val presentation = rememberMailboxTreePresentation(folders, revealIds, query)
    val listState = rememberLazyListState()
    // The index is -1 when nothing is selected or a search is active. It is also -1 when the
    // selected folder is not among the visible rows.
    val selectedIndex = if (selectedId == null || query.isNotBlank()) -1 else {
        presentation.rows.indexOfFirst { it.node.mailbox?.id == selectedId }
    }
    // The flag resets whenever the selection or the query changes, so the list scrolls once per
    // selection and query pair rather than on every recomposition.
    var selectionRevealRequested by remember(selectedId, query) { mutableStateOf(false) }
    LaunchedEffect(selectedId, query, selectedIndex) {
        // The effect waits while a selected folder is not visible yet, because it reruns once
        // reveal expansion brings the folder into the rows. Otherwise it scrolls to the folder, or
        // to the top when there is no selection or a search is active. For example, typing a query
        // gives index -1 with a non-blank query, so the list jumps to row 0.
        if (selectionRevealRequested || selectedIndex < 0 && selectedId != null && query.isBlank()) return@LaunchedEffect
        listState.requestScrollToItem(selectedIndex.coerceAtLeast(0))
        selectionRevealRequested = true
    }
    // End padding leaves room for the scrollbar.
    Box(modifier) {
        LazyColumn(
            Modifier.fillMaxWidth().padding(end = 12.dp),
            state = listState,
        ) {
            // The "no search results" text is chosen only when folders exist and a query is set.
            // Any other empty case reports that no folders are available.
            if (presentation.rows.isEmpty()) {
                item {
                    Text(
                        tr(if (query.isNotBlank() && folders.isNotEmpty()) "folder.no_search_results" else "folder.none_available"),
                        Modifier.padding(12.dp),
                    )
                }
            }
            // Rows are typed as List<Any> for the helper objects. Each row's key is its node id,
            // which must be unique within the rows because LazyColumn rejects duplicate keys.
            val rows: List<Any> = presentation.rows
            val content = MailboxTreeListItemContent(rows, markedIds, selectedId, onMarked, presentation, onSelect, inboxCounts, useInboxLabel)
            val rowKey = MailboxTreeListItemKey({ (it as MailboxTreeRow).node.id }, rows)
            items(rows.size, key = { index -> rowKey(index)!! }, contentType = MailboxTreeListItemContentType(MailboxTreeListNullContentType, rows)) { index -> content.invoke(this, index) }
        }
        // The scrollbar is drawn over the 12dp end padding left free by the list.
        FolderScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

@Composable
fun MailboxTreePickerDialog(
    title: String,
    folders: List<Mailbox>,
    onDismiss: () -> Unit,
    onSelect: (Mailbox) -> Unit,
    selectedId: String? = null,
    revealIds: Set<String> = emptySet(),
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
    header: @Composable () -> Unit = {},
) {
    // The query lives only as long as the dialog stays composed, so each opening starts
    // unfiltered.
    var query by remember { mutableStateOf("") }
    SettingsPageDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                header()
                MailboxTreeSearch(query) { query = it }
                // Adding the selected id to the reveal set expands the tree down to the current
                // folder. Passing null for both the marked ids and onMarked makes a row click
                // select the folder rather than mark it.
                MailboxTreeList(folders, query, revealIds + setOfNotNull(selectedId), selectedId, null, null, onSelect, Modifier.fillMaxWidth().heightIn(max = 320.dp), inboxCounts, useInboxLabel)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) { Text(tr("imap.cancel")) } },
        pageTitle = title,
    )
}
