/*
 * Composable building blocks that show settings either as popup menus and dialogs or, when
 * LocalMobileSettingsPages is true, as stacked full-screen pages. Each MobileSettingsPage reads
 * the breadcrumb path from LocalMobileSettingsPath, draws a header with it, and provides the path
 * plus its own title to its content, so nested pages build longer trails. Pages are shown through
 * the current LocalSettingsPageWindow. WideMobileSettingsHost provides a close callback that page
 * headers below it read to add a close button. SettingsSingleChoice pairs a summary row with a
 * page whose visibility is held in local state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so outside any provider SettingsDropdownMenu and SettingsPageDialog fall back
 * to DropdownMenu and AlertDialog.
 */
val LocalMobileSettingsPages = compositionLocalOf { false }
/**
 * Titles of the ancestor pages, outermost first; empty at the root, and each MobileSettingsPage
 * appends its own title for its content.
 */
val LocalMobileSettingsPath = compositionLocalOf<List<String>> { emptyList() }
/**
 * Null means page headers show no close button.
 */
val LocalCloseMobileSettings = compositionLocalOf<(() -> Unit)?> { null }
/**
 * MobileSettingsPage shows itself through this; it is NativeSettingsPageWindow unless a provider
 * overrides it.
 */
internal val LocalSettingsPageWindow = staticCompositionLocalOf<SettingsPageWindow> { NativeSettingsPageWindow }

/**
 * A tappable row at least 56dp tall with a divider below. The title's weight takes the free width,
 * which keeps the chevron at the right edge.
 */
@Composable
fun MobileSettingsRow(
    title: String,
    onClick: () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium
            )
            Text(
                "\u203A",
                style = MaterialTheme.typography.headlineSmall
            )
        }
        SettingsItemDivider()
    }
}

/**
 * The parent path and close callback are read in the caller's composition and passed to the
 * header. The content then sees the extended path: with parent ["Mail"] and title "Accounts", the
 * header shows the crumb "Mail" and nested pages see ["Mail", "Accounts"].
 */
@Composable
fun MobileSettingsPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val parentPath = LocalMobileSettingsPath.current
    val closeSettings = LocalCloseMobileSettings.current
    LocalSettingsPageWindow.current.Show(onBack) {
        CompositionLocalProvider(LocalMobileSettingsPath provides parentPath + title) {
            Surface(
                Modifier.fillMaxSize(),
                color = MorgaAppearance.paper
            ) {
                // System bar and keyboard insets keep both the header and the content clear of the
                // bars and the on-screen keyboard.
                Column(
                    Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .imePadding()
                ) {
                    MobileSettingsHeader(title, parentPath, onBack, closeSettings)
                    // The content takes the height left under the header. It is capped at 760dp
                    // and centred, so on wide screens it does not stretch edge to edge.
                    Column(
                        Modifier
                            .weight(1f)
                            .widthIn(max = 760.dp)
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally)
                    ) { content() }
                }
            }
        }
    }
}

/**
 * A null onClose composes the content unchanged, with no header or close callback. Otherwise it
 * adds a root "menu.settings" header with an empty crumb, where back and close both call onClose.
 * Only status bar padding is applied here.
 */
@Composable
fun WideMobileSettingsHost(
    onClose: (() -> Unit)?,
    content: @Composable () -> Unit
) {
    if (onClose == null) {
        content()
    } else {
        CompositionLocalProvider(LocalCloseMobileSettings provides onClose) {
            Surface(
                Modifier.fillMaxSize(),
                color = MorgaAppearance.paper
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                ) {
                    MobileSettingsHeader(
                        title = tr("menu.settings"),
                        parent = emptyList(),
                        onBack = onClose,
                        closeSettings = onClose
                    )
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) { content() }
                }
            }
        }
    }
}

@Composable
fun SettingsCloseButton(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The localized label becomes the button's accessibility description.
    val closeLabel = tr("common.close")
    IconButton(
        onClick = onClose,
        modifier = modifier.semantics { contentDescription = closeLabel }
    ) { closeIcon() }
}

/**
 * Both the back icon and the whole title block call onBack, giving a larger touch target of at
 * least 48dp.
 */
@Composable
private fun MobileSettingsHeader(
    title: String,
    parent: List<String>,
    onBack: () -> Unit,
    closeSettings: (() -> Unit)?
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val backLabel = tr("common.back")
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = backLabel }
        ) { backIcon() }
        Column(
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClickLabel = backLabel, onClick = onBack)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Center
        ) {
            // Ancestors are joined with the same chevron that MobileSettingsRow draws, so ["Mail",
            // "Accounts"] reads "Mail › Accounts". The line is left out entirely at the root.
            if (parent.isNotEmpty()) {
                Text(
                    parent.joinToString(" \u203A "),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
        // The close button appears only when some WideMobileSettingsHost above provided a
        // callback.
        if (closeSettings != null) SettingsCloseButton(closeSettings)
    }
    HorizontalDivider(color = MorgaAppearance.line)
}

/**
 * In popup mode, expanded is passed through to DropdownMenu. In page mode, the page is composed
 * only while expanded is true, and back dismisses it. A null title falls back to the
 * "settings.choose_value" text.
 */
@Composable
fun SettingsDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    if (!LocalMobileSettingsPages.current) {
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            content = content
        )
    } else if (expanded) {
        // With mobile settings pages, the menu opens as a full page instead.
        MobileSettingsPage(
            title = title ?: tr("settings.choose_value"),
            onBack = onDismissRequest
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                content = content
            )
        }
    }
}

/**
 * In popup mode, this is a plain AlertDialog with the same slots. In page mode, the page's header
 * and body replace the dialog chrome.
 */
@Composable
fun SettingsPageDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    pageTitle: String? = null,
    parentSection: String? = null
) {
    if (!LocalMobileSettingsPages.current) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = title,
            text = text
        )
    } else {
        // With mobile settings pages, the dialog opens as a full page below its parent section.
        val currentPath = LocalMobileSettingsPath.current
        // parentSection is appended to the crumb unless it is already the last entry, which avoids
        // a doubled crumb. With path ["Mail"], parentSection "Mail" keeps ["Mail"], while "Sync"
        // gives ["Mail", "Sync"].
        val parentPath = if (parentSection == null || currentPath.lastOrNull() == parentSection) {
            currentPath
        } else {
            currentPath + parentSection
        }
        CompositionLocalProvider(LocalMobileSettingsPath provides parentPath) {
            MobileSettingsPage(
            title = pageTitle ?: tr("settings.choose_value"),
            onBack = onDismissRequest
        ) {
            Column(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                // When pageTitle is given, it already appears as the page header, so the title
                // slot is skipped. Without it, the header shows the fallback text and the title
                // slot appears in the body.
                if (pageTitle == null) title()
                Spacer(Modifier.height(12.dp))
                // The text takes all the leftover height, which pins the button row to the bottom
                // of the page.
                Box(Modifier.weight(1f).fillMaxWidth()) { text() }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The dismiss button is placed before confirm, and both are right-aligned.
                    dismissButton?.invoke()
                    confirmButton()
                }
            }
        }
        }
    }
}

@Composable
fun SettingsSingleChoice(title: String, selected: String, choices: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    // If no choice matches selected, the label is empty and the summary reads, for example,
    // "Theme: ".
    val label = choices.firstOrNull { it.first == selected }?.second.orEmpty()
    val summary = title + ": " + label
    // Remembering the lambda hands the row the same instance on every recomposition.
    val openPage = remember { { open.value = true } }
    MobileSettingsRow(summary, openPage)
    if (open.value) {
        val closePage = remember { { open.value = false } }
        MobileSettingsPage(title, closePage) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                choices.forEach { (id, text) ->
                    val colors = ListItemDefaults.colors(containerColor = MorgaAppearance.paper)
                    // A tap anywhere on the item reports the id and then closes the page. The
                    // radio button has no handler of its own and only shows which choice matches
                    // selected.
                    ListItem(headlineContent = { Text(text) }, modifier = Modifier.clickable { onSelect(id); open.value = false }, leadingContent = { RadioButton(selected = id == selected, onClick = null) }, colors = colors)
                }
            }
        }
    }
}
