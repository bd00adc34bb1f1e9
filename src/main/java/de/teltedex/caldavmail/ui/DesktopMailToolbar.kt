/*
 * Draws the desktop mail window's section header and its toolbar in Compose, and converts
 * attachment size limits between typed megabyte text and byte counts. The caller owns every
 * filter, search, sort and table-layout value and receives changes through callbacks. The toolbar
 * itself keeps only which menu sections are open and the draft text of the attachment minimum.
 * When the filter menu opens, that draft is filled from minAttachmentBytes by formatAttachmentMb.
 * It is parsed again by parseAttachmentMinimumMb on each recomposition and reaches the caller only
 * once it parses. attachmentSizeLabel uses the same unit formatter to build size labels.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * A decimal megabyte (10^6 bytes, not 2^20). Parsing and display both use it, so changing it
 * changes typed input and shown sizes together.
 */
private const val BytesPerMegabyte = 1_000_000L

@Composable
fun DesktopBrandHeader(section: AppSection, onCloseSettings: (() -> Unit)? = null) {
    // The row height depends on whether a close callback is given: without one the header uses
    // DesktopChrome.HeaderHeight, with one it is 40.dp. The same value also sizes the close
    // button, so the button fills the row height.
    val closeButtonSize = if (onCloseSettings == null) DesktopChrome.HeaderHeight else 40.dp

    Surface(
        color = MorgaAppearance.headerBlue,
        contentColor = Color.White,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(closeButtonSize)
                .padding(start = DesktopChrome.BarThickness + 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (section == AppSection.MAIL) tr("nav.mail") else sectionTitle(section),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The close button is composed only when a callback is passed.
            onCloseSettings?.let { SettingsCloseButton(it, Modifier.size(closeButtonSize)) }
        }
    }
}

@Composable
private fun DesktopToolButton(
    label: String,
    icon: MorgaIcon,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Square 40.dp icon button whose label is not drawn. The label appears only as a tooltip and
    // as the accessibility description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .size(40.dp)
                .activeLeadingEdge(active)
                .semantics {
                    contentDescription = label
                    // Exposes the active state to accessibility as "selected", matching the
                    // leading-edge mark and the selected fill.
                    selected = active
                },
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, MorgaAppearance.line),
            color = if (active) MorgaAppearance.selected else MorgaAppearance.paper,
        ) {
            Box(contentAlignment = Alignment.Center) {
                MorgaSymbol(
                    icon,
                    if (enabled) MorgaAppearance.blue else MorgaAppearance.muted.copy(alpha = 0.45f),
                    Modifier.size(22.dp),
                )
            }
        }
    }
}

@Composable
fun DesktopMailToolbar(
    outbox: Boolean,
    unreadOnly: Boolean,
    searchOpen: Boolean,
    query: String,
    onUnread: () -> Unit,
    onSearch: () -> Unit,
    onQuery: (String) -> Unit,
    onSearchFocus: (Boolean) -> Unit,
    minAttachmentBytes: Long,
    onMinAttachmentBytes: (Long) -> Unit,
    tableView: Boolean,
    onTableViewChange: (Boolean) -> Unit,
    onFilterInputFocus: (Boolean) -> Unit,
    tableLayout: DesktopMailTableLayout,
    showRecipients: Boolean,
    onToggleColumn: (DesktopMailColumn) -> Unit,
    onResetColumnWidths: () -> Unit,
    sort: DesktopMailSort,
    onSort: (DesktopMailColumn) -> Unit,
    refreshing: Boolean,
    onRefreshFolder: (() -> Unit)?,
    attachmentsOnly: Boolean = false,
    onAttachments: () -> Unit = {},
    onAccountSearch: (() -> Unit)? = null,
) {
    // The three menu flags and the draft attachment text live only in this composable. Filter
    // values themselves come from the caller and are never stored here.
    var filterMenuOpen by remember { mutableStateOf(false) }
    var columnsOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    var attachmentText by remember { mutableStateOf("") }
    val language = LocalMorgaI18n.current.language
    val focus = remember { FocusRequester() }
    val closeSearchLabel = tr("mail.close_search")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            // The filter button counts as active when any of the three filters is set, and it is
            // disabled in the outbox.
            val filtersActive = unreadOnly || attachmentsOnly || minAttachmentBytes > 0L
            DesktopToolButton(tr(if (filtersActive) "menu.filter_active" else "menu.filter"), MorgaIcon.FILTER, filtersActive, !outbox) {
                // Re-seeds the draft from the applied value each time the menu opens, so unapplied
                // edits are discarded. For example, 2_500_000 bytes becomes "2.5", or "2,5" in
                // German, and 0 becomes an empty field.
                attachmentText = if (minAttachmentBytes == 0L) "" else formatAttachmentMb(minAttachmentBytes, language)
                filterMenuOpen = true
            }
            // Every way of leaving the menu runs this. It collapses both disclosure sections and
            // reports the attachment field as unfocused, because closing the menu may not deliver
            // a focus-lost event.
            val closeFilterMenu = {
                filterMenuOpen = false
                columnsOpen = false
                sortOpen = false
                onFilterInputFocus(false)
            }
            DropdownMenu(filterMenuOpen, closeFilterMenu) {
                MailMessageFilterMenuItems(
                    unreadOnly = unreadOnly,
                    attachmentsOnly = attachmentsOnly,
                    onUnread = {
                        closeFilterMenu()
                        onUnread()
                    },
                    onAttachments = {
                        closeFilterMenu()
                        onAttachments()
                    },
                )
                DropdownMenuItem(
                    text = { Text(tr("mail.table_view")) },
                    onClick = {
                        onTableViewChange(!tableView)
                        closeFilterMenu()
                    },
                    trailingIcon = { Switch(checked = tableView, onCheckedChange = null) },
                )
                FilterDisclosureMenuItem(
                    tr("mail.sort_by", "column" to tr(sort.column.displayLabel(showRecipients))),
                    sortOpen,
                ) {
                    // Sort and column sections are mutually exclusive, so opening one collapses
                    // the other.
                    sortOpen = !sortOpen
                    if (sortOpen) columnsOpen = false
                }
                if (sortOpen) for (column in DesktopMailColumn.entries) {
                    DropdownMenuItem(
                        text = { Text(tr(column.displayLabel(showRecipients))) },
                        onClick = { onSort(column) },
                        trailingIcon = {
                            if (sort.column == column) Text(
                                tr(
                                    if (sort.descending) {
                                        "mail.sort_descending"
                                    } else {
                                        "mail.sort_ascending"
                                    },
                                ),
                            )
                        },
                    )
                }
                // The column chooser exists only in table view.
                if (tableView) {
                    FilterDisclosureMenuItem(
                        tr("mail.table_columns"),
                        columnsOpen,
                    ) {
                        columnsOpen = !columnsOpen
                        if (columnsOpen) sortOpen = false
                    }
                    if (columnsOpen) tableLayout.order.forEach { column ->
                        val visible = column !in tableLayout.hidden
                        DropdownMenuItem(
                            text = { Text(tr(column.displayLabel(showRecipients))) },
                            onClick = { onToggleColumn(column) },
                            leadingIcon = { Checkbox(checked = visible, onCheckedChange = null) },
                            enabled = !visible || tableLayout.visible.size > 1,
                        )
                    }
                    if (columnsOpen) DropdownMenuItem(
                        text = { Text(tr("mail.reset_widths")) },
                        onClick = onResetColumnWidths,
                        enabled = tableLayout.widths.isNotEmpty(),
                    )
                }
                HorizontalDivider()
                // Re-parsed on every recomposition. Null marks the field as an error and disables
                // Apply, and an empty field parses as 0, which clears the filter when applied.
                val minimum = parseAttachmentMinimumMb(attachmentText)
                val applyMinimum: () -> Unit = {
                    minimum?.let {
                        onMinAttachmentBytes(it)
                        closeFilterMenu()
                    }
                }
                Column(
                    Modifier
                        .width(240.dp)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    OutlinedTextField(
                        value = attachmentText,
                        onValueChange = { attachmentText = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { onFilterInputFocus(it.isFocused) }
                            .onPreviewKeyEvent { event ->
                                // Enter applies the typed minimum
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                    applyMinimum()
                                    true
                                } else {
                                    false
                                }
                            },
                        label = { Text(tr("mail.attachment_minimum")) },
                        supportingText = {
                            Text(tr(if (minimum == null) "mail.attachment_minimum_invalid" else "mail.attachment_minimum_hint"))
                        },
                        isError = minimum == null,
                        singleLine = true,
                    )
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Clear appears only while a minimum is applied. It sends 0 directly and
                        // ignores the draft text.
                        if (minAttachmentBytes > 0L) {
                            TextButton(
                                onClick = {
                                    onMinAttachmentBytes(0L)
                                    closeFilterMenu()
                                },
                            ) { Text(tr("mail.attachment_minimum_clear")) }
                        }
                        TextButton(
                            onClick = { applyMinimum() },
                            enabled = minimum != null,
                        ) { Text(tr("mail.attachment_minimum_apply")) }
                    }
                }
            }
        }
        // The search button toggles through onSearch, and its tooltip switches to the close text
        // while the field is open.
        DesktopToolButton(
            tr(if (searchOpen) "mail.close_search" else "menu.search"),
            MorgaIcon.SEARCH,
            searchOpen,
        ) { onSearch() }
        // Refresh is offered only when the caller passes a callback. It is disabled while a
        // refresh runs, so repeated clicks cannot start another.
        onRefreshFolder?.let { refresh ->
            DesktopToolButton(
                tr(if (refreshing) "mail.refreshing" else "mail.refresh_folder"),
                MorgaIcon.REFRESH,
                enabled = !refreshing,
                onClick = refresh,
            )
        }
        }
        if (searchOpen) {
            OutlinedTextField(
                value = query,
                onValueChange = { onQuery(it.take(120)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onFocusChanged { onSearchFocus(it.isFocused) },
                label = { Text(tr("menu.search")) },
                leadingIcon = { MorgaSymbol(MorgaIcon.SEARCH, MorgaAppearance.muted, Modifier.size(18.dp)) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                trailingIcon = {
                    IconButton(
                        onClick = onSearch,
                        modifier = Modifier.semantics { contentDescription = closeSearchLabel },
                    ) {
                        MorgaSymbol(MorgaIcon.CLOSE, MorgaAppearance.muted, Modifier.size(18.dp))
                    }
                },
            )
            // Keyed on Unit, so this runs once each time the field enters composition and focuses
            // it as search opens. It does not run on later recompositions.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // The account-wide search button shows only while the field is open and a callback is
            // given.
            onAccountSearch?.let { TextButton(it) { Text(tr("mail.account_search")) } }
        }
    }
}

/**
 * Parses a megabyte amount with up to six decimal places ('.' or ',' as separator) into bytes.
 * Blank input means 0; invalid or overflowing input gives null.
 */
fun parseAttachmentMinimumMb(input: String): Long? {
    // Example: " 1,25 " trims to "1,25", splits into "1" and "25", pads to 250000 micro-units and
    // returns 1_250_000.
    val text = input.trim()
    if (text.isEmpty()) return 0L
    // Longer text is rejected before any number conversion is attempted.
    if (text.length > 24) return null
    // With a limit of 3, a second separator yields a third part, as in "1.2.3", and is rejected by
    // the check below.
    val parts = text.split('.', ',', limit = 3)
    if (parts.size > 2) return null
    // Rejects a lone separator and any non-digit, including signs, spaces and exponents, so the
    // result is never negative.
    if (parts.all(String::isEmpty) ||
        parts.any { part -> part.any { character -> character !in '0'..'9' } }
    ) return null
    // A missing whole part reads as 0, so ".5" gives 500_000. toLongOrNull returns null when the
    // digits exceed Long.
    val whole = parts.first().ifEmpty { "0" }.toLongOrNull() ?: return null
    val fraction = parts.getOrElse(1) { "" }
    if (fraction.length > 6) return null
    // Right-padding turns fraction digits into bytes. Because a megabyte is 10^6 bytes, one
    // decimal digit step is one byte, so "5" becomes 500000.
    val microBytes = fraction.padEnd(6, '0').toLong()
    // Overflow guard: the multiplication and addition happen only if whole * 10^6 + microBytes
    // stays within Long.MAX_VALUE. Otherwise the result is null.
    return if (whole <= (Long.MAX_VALUE - microBytes) / BytesPerMegabyte) whole * BytesPerMegabyte + microBytes else null
}

/**
 * Six decimals keep the value exact to the byte, so re-parsing the formatted text gives back the
 * same byte count.
 */
fun formatAttachmentMb(bytes: Long, language: MorgaLanguage): String =
    formatAttachmentUnits(bytes, unitBytes = BytesPerMegabyte, precision = 6, language)

fun attachmentSizeLabel(size: Int, i18n: MorgaI18n): String = when {
    // A negative size is treated as unknown.
    size < 0 -> i18n.text("mail.size_unknown")
    size < 1_000 -> "$size B"
    // Uses decimal kilobytes with three decimals, also exact to the byte. For example, 1500 gives
    // whole 1 and remainder "500", trimmed to "5", so the label is "1.5 KB".
    size < BytesPerMegabyte -> "${formatAttachmentUnits(size.toLong(), unitBytes = 1_000L, precision = 3, i18n.language)} KB"
    else -> "${formatAttachmentMb(size.toLong(), i18n.language)} MB"
}

/** Formats bytes in the given unit with up to [precision] decimals, dropping trailing zeros. */
private fun formatAttachmentUnits(bytes: Long, unitBytes: Long, precision: Int, language: MorgaLanguage): String {
    // The remainder is left-padded to precision digits before trailing zeros are trimmed, which
    // keeps leading zeros. For example, 1_050_000 bytes in MB gives remainder 50000, padded to
    // "050000", trimmed to "05", so the text is "1.05".
    val whole = bytes / unitBytes
    val fraction = (bytes % unitBytes).toString().padStart(precision, '0').trimEnd { it == '0' }
    // German uses a comma as the decimal separator and every other language uses a dot. The parser
    // accepts both.
    val separator = if (language == MorgaLanguage.GERMAN) ',' else '.'
    return if (fraction.isEmpty()) whole.toString() else "$whole$separator$fraction"
}
