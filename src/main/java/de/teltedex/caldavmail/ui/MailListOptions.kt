/*
 * Holds the mail list's filter, sort and account-search state and draws the dropdown items that
 * change them. Each field of MailListOptions is observable Compose state, so composables that read
 * it recompose when it is set. LocalMailListOptions hands one instance down the tree and falls
 * back to a fresh default when none is provided. The sort menu toggles its column list locally and
 * passes the picked column to onSort, leaving the new sort to the caller. The filter items only
 * mark active filters and report taps.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

internal class MailListOptions {
    var attachmentsOnly by mutableStateOf(false)
    var sort by mutableStateOf(DesktopMailSort())
    var accountSearch by mutableStateOf<MailAccountSearchRequest?>(null)
}

/**
 * Static local: swapping the provided instance recomposes the whole subtree, while field changes
 * are tracked through their own state.
 */
internal val LocalMailListOptions: ProvidableCompositionLocal<MailListOptions> = staticCompositionLocalOf { MailListOptions() }

@Composable
fun MobileMailSortMenuItems(
    sort: DesktopMailSort,
    showRecipients: Boolean,
    onSort: (DesktopMailColumn) -> Unit,
) {
    // Remembered per composition, so the list starts collapsed again once this item leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    FilterDisclosureMenuItem(
        label = tr("mail.sort_by", "column" to tr(sort.column.displayLabel(showRecipients))),
        expanded = expanded,
        onClick = { expanded = !expanded },
    )
    if (expanded) {
        DesktopMailColumn.entries.forEach { column ->
            DropdownMenuItem(
                text = { Text(tr(column.displayLabel(showRecipients))) },
                onClick = { onSort(column) },
                trailingIcon = {
                    if (sort.column == column) {
                        // The direction label appears only beside the column currently sorted on.
                        Text(tr(if (sort.descending) "mail.sort_descending" else "mail.sort_ascending"))
                    }
                },
            )
        }
    }
}

@Composable
fun FilterDisclosureMenuItem(label: String, expanded: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        trailingIcon = { Text(if (expanded) "▴" else "▾") },
    )
}

@Composable
fun MailMessageFilterMenuItems(
    unreadOnly: Boolean,
    attachmentsOnly: Boolean,
    onUnread: () -> Unit,
    onAttachments: () -> Unit,
    unreadLabel: String = "",
) {
    // A blank label, including the default, falls back to the translated text.
    DropdownMenuItem(
        text = { Text(unreadLabel.ifBlank { tr("menu.only_unread") }) },
        onClick = onUnread,
        trailingIcon = { if (unreadOnly) Text("✓") },
    )
    DropdownMenuItem(
        text = { Text(tr("menu.attachments_only")) },
        onClick = onAttachments,
        trailingIcon = { if (attachmentsOnly) Text("✓") },
    )
}
