/*
 * Renders a self-contained demo mail client whose navigation lives entirely in local Compose
 * state. A section index picks mail, calendar or settings, and the reading and composing flags
 * pick which panes of the mail area are visible. The desktop flag switches between a wide layout,
 * with sidebars and the list beside the reader, and a narrow one, where a top bar, system back and
 * one pane at a time stand in for them. Callbacks handed to the child panes only flip these flags
 * or raise a notice. The folder, action and notice dialogs read the same state and are drawn after
 * the main column, over it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.MorgaLanguage

// Design prototype screen: top bar, section sidebar, mail list, compose and
// reader panes, and the folder, action and notice dialogs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MorgaDesignPrototype(
    desktop: Boolean,
    brandIcon: Painter? = null,
    modifier: Modifier = Modifier,
    onPopOut: ((composing: Boolean) -> Unit)? = null,
    initialCompose: Boolean = false,
) {
    // Only the language uses rememberSaveable, so it survives activity recreation while every
    // other flag below falls back to its initial value.
    var language by rememberSaveable { mutableStateOf(MorgaDeviceLocale.language) }
    // 0 is the mailbox, 1 the calendar and 2 the settings; the desktop sidebar derives these from
    // list position, and any other value renders the mailbox.
    var section by remember { mutableStateOf(0) }
    // Folder keys double as text keys for designText, so a folder is titled by looking its key up.
    var folder by remember { mutableStateOf("inbox") }
    var selected by remember { mutableStateOf(0) }
    var reading by remember { mutableStateOf(false) }
    // reading and composing can both be true: starting compose from the reader leaves reading set,
    // so closing compose returns to the same message.
    var composing by remember { mutableStateOf(initialCompose) }
    var folderDialog by remember { mutableStateOf(false) }
    var actionDialog by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var unread by remember { mutableStateOf(false) }
    /** Message shown in a dialog; null when there is none. */
    var notice by remember { mutableStateOf<String?>(null) }
    // Keyed on language, so a new MorgaI18n is built only when the language changes and is reused
    // across other recompositions.
    val i18n = remember(language) { MorgaI18n(language) }
    // i18n follows the chosen language and is provided to everything below, so the notice and the
    // text lookups use that language's text.
    fun demoNotice() {
        // Reads i18n at call time, so a notice raised after a language switch uses the new
        // language; setting it replaces any notice already showing.
        notice = i18n.demoNotice
    }
    /** System back is only handled when there is somewhere to go back to. */
    val canGoBack = !desktop && (reading || composing || section != 0)
    // Unwinds one level per press, checking composing before reading before section. With a
    // message open and compose started from it, the first back closes compose and shows the
    // message again, and the second closes the message.
    val onBack = {
        when {
            composing -> {
                composing = false
            }
            reading -> reading = false
            else -> {
                // calendar / settings sections back-stack to the mailbox
                section = 0
            }
        }
        Unit
    }
    // canGoBack is passed alongside the handler so back is only taken over in states that onBack
    // can leave.
    PlatformBackHandler(canGoBack, onBack)
    // Resetting section to 0 is needed because the compose pane exists only in the mailbox branch
    // of the section switch; setting composing alone from calendar or settings would leave that
    // section on screen.
    val onCompose = {
        // Desktop hands composing to the host when it offers a pop-out.
        if (desktop && onPopOut != null) {
            onPopOut(true)
        } else {
            composing = true
            section = 0
        }
        Unit
    }
    CompositionLocalProvider(LocalMorgaI18n provides i18n) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MorgaDesign.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(MorgaDesign.ink)
                .padding(horizontal = if (desktop) 24.dp else 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (brandIcon != null) {
                Image(
                    painter = brandIcon,
                    contentDescription = "MOrga",
                    modifier = Modifier.size(if (desktop) 42.dp else 36.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("MOrga", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    designText(if (desktop) "preview" else "preview_short"),
                    color = MorgaDesign.gold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (desktop) Text(designText("concept_name"), color = Color.White.copy(alpha = .75f), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(12.dp))
            TextButton({
                // Any language other than German switches to German, so a device locale outside
                // the two first toggles to German, and after that the button alternates between
                // the two.
                language = if (language == MorgaLanguage.GERMAN) MorgaLanguage.ENGLISH else MorgaLanguage.GERMAN
            }) { Text(designText("language_switch")) }
        }
        Row(Modifier.weight(1f)) {
            // A window started in compose mode leaves out this sidebar and the folder sidebar, so
            // it shows no navigation of its own.
            if (desktop && !initialCompose) {
                Column(
                    Modifier
                        .width(88.dp)
                        .fillMaxHeight()
                        .background(Brush.verticalGradient(listOf(MorgaDesign.ink, Color(0xFF174E84))))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // List position becomes the section index, so this order must match the 0, 1,
                    // 2 values used by the section switch and the mobile title. Picking an item
                    // closes compose but keeps reading as it was.
                    listOf(
                        DesignIcon.Mail to "mail",
                        DesignIcon.Calendar to "calendar",
                        DesignIcon.Settings to "settings",
                    ).forEachIndexed { index, (icon, labelKey) ->
                        Surface(
                            onClick = {
                                section = index
                                composing = false
                            },
                            shape = MorgaDesign.control,
                            color = if (section == index) Color.White.copy(alpha = .14f) else Color.Transparent,
                            border = BorderStroke(2.dp, if (section == index) MorgaDesign.gold else Color.Transparent),
                        ) {
                            Column(
                                Modifier.size(width = 66.dp, height = 76.dp).padding(8.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                IncaIcon(icon, tinted = false, Modifier.size(24.dp))
                                Spacer(Modifier.height(5.dp))
                                Text(designText(labelKey), color = Color.White, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                    // The weighted spacer takes all leftover height, pushing the label to the
                    // bottom of the sidebar.
                    Spacer(Modifier.weight(1f))
                    Text("01", color = Color.White.copy(alpha = .5f), style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(Modifier.weight(1f)) {
                // Mobile top bar; desktop uses the sidebar instead.
                if (!desktop) {
                    Row(
                        Modifier.fillMaxWidth().background(MorgaDesign.paper).padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Label, icon and click follow the same precedence as system back, except
                        // that in the plain list state the button opens the folder dialog.
                        DesignAction(
                            designText(if (!reading && !composing) "folders" else "back"),
                            if (!reading && !composing) DesignIcon.Folder else DesignIcon.Back,
                            tonal = true,
                        ) {
                            when {
                                composing -> composing = false
                                reading -> reading = false
                                else -> folderDialog = true
                            }
                        }
                        Text(
                            designText(
                                when {
                                    // Section wins over the mail flags, so the calendar or
                                    // settings title stays even while composing or reading is
                                    // still set underneath.
                                    section == 1 -> "calendar"
                                    section == 2 -> "settings"
                                    composing -> "compose"
                                    reading -> "message"
                                    else -> folder
                                },
                            ),
                            Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Tapping the active section toggles back to the mailbox. Calendar clears
                        // reading and composing, while settings clears only composing, so a
                        // message open before settings is shown again on return.
                        DesignAction(designText("calendar"), DesignIcon.Calendar, selected = section == 1, tonal = true) {
                            section = if (section == 1) 0 else 1
                            reading = false
                            composing = false
                        }
                        DesignAction(designText("settings"), DesignIcon.Settings, selected = section == 2, tonal = true) {
                            section = if (section == 2) 0 else 2
                            composing = false
                        }
                    }
                }
                when (section) {
                    1 -> DesignCalendar(desktop) { demoNotice() }
                    2 -> DesignSettings(desktop)
                    else -> Row(Modifier.fillMaxSize()) {
                    // Desktop folder sidebar.
                    if (desktop && !initialCompose) {
                        // Switching folder closes the reader, while selected keeps its old index.
                        DesignFolders(folder, { folder = it; reading = false }, Modifier.width(208.dp).fillMaxHeight(), onCompose)
                    }
                    // On mobile the list gives way to the reader or the compose pane; on desktop
                    // it stays beside the reader and hides only while composing.
                    if (!composing && (desktop || !reading)) {
                    Column(
                        Modifier
                            .then(
                                if (desktop) {
                                    Modifier.width(332.dp)
                                } else {
                                    Modifier.weight(1f)
                                },
                            )
                            .fillMaxHeight()
                            .background(Color.White),
                    ) {
                        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                if (desktop) Text(designText(folder), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                // The account line and the count badge are fixed text, the same
                                // for every folder.
                                Text("demo@morga.test", color = MorgaDesign.muted, style = MaterialTheme.typography.bodySmall)
                            }
                            Text(
                                "3",
                                Modifier.background(MorgaDesign.selected, MorgaDesign.control).padding(8.dp),
                                color = MorgaDesign.blue,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        OutlinedTextField(
                            query,
                            { query = it },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            placeholder = { Text(designText("search")) },
                            leadingIcon = { IncaIcon(DesignIcon.Search, tinted = true, Modifier.size(20.dp)) },
                            singleLine = true,
                            shape = MorgaDesign.control,
                        )
                        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DesignAction(designText("all"), selected = !unread) { unread = false }
                            DesignAction(designText("unread"), selected = unread) { unread = true }
                        }
                        Box(Modifier.weight(1f)) {
                            // The larger mobile bottom padding lets the last rows scroll clear of
                            // the floating compose button drawn over the Box's bottom-end corner.
                            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = if (desktop) 20.dp else 90.dp)) {
                                // Tapping a row both selects it and opens the reader; the notice
                                // setter lets rows raise their own message through the shared
                                // notice dialog.
                                mailListContent(desktop, unread, query, selected, reading, i18n, { notice = it }) { idx -> selected = idx; reading = true }
                            }
                            if (!desktop) DesignAction(designText("compose"), DesignIcon.New, primary = true, modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp), onClick = onCompose)
                        }
                    }
                    }
                    // Compose takes the weighted pane ahead of the reader; its first callback just
                    // closes it, and the second closes it and shows the demo notice.
                    if (composing) {
                        DesignCompose(desktop, { composing = false }, { composing = false; demoNotice() }, Modifier.weight(1f))
                    } else if (desktop || reading) {
                        // The reader's compose callback sets composing without clearing reading.
                        // Its pop-out callback is passed only on desktop when the host gives one,
                        // and calls it with false, where the compose path passes true.
                        DesignReader(
                            selected,
                            desktop,
                            { composing = true },
                            { actionDialog = true },
                            if (desktop && onPopOut != null) { { onPopOut(false) } } else null,
                            Modifier.weight(1f),
                        )
                    }
                }
                }
            }
        }
    }
    // The dialogs sit after the main column but still inside the i18n provider, so their text uses
    // the chosen language and they are drawn over the screen.
    if (folderDialog) AlertDialog(
        onDismissRequest = { folderDialog = false },
        title = { Text(designText("folders")) },
        text = {
            Column {
                // The dialog offers just these three keys; picking one sets the folder, closes the
                // reader and closes the dialog in a single click.
                listOf("inbox", "sent", "archive").forEach { name ->
                    Text(
                        designText(name),
                        Modifier
                            .fillMaxWidth()
                            .clip(MorgaDesign.control)
                            .clickable { folder = name; reading = false; folderDialog = false }
                            .padding(12.dp),
                        color = if (folder == name) MorgaDesign.accent else Color.Unspecified,
                        fontWeight = if (folder == name) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                // Closes the dialog before calling onCompose, so on mobile the compose pane
                // appears without the dialog still over it.
                DesignAction(designText("compose"), DesignIcon.New, primary = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { folderDialog = false; onCompose() }
                Text(
                    designText("folder_hint"),
                    Modifier.padding(top = 12.dp),
                    color = MorgaDesign.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = { TextButton({ folderDialog = false }) { Text("OK") } },
    )
    // Row actions: a bottom sheet on mobile, a dialog on desktop.
    if (actionDialog && !desktop) {
        // One actionDialog flag serves both forms; the desktop flag picks this bottom sheet or the
        // alert dialog below, so only one of them is shown at a time.
        ModalBottomSheet(onDismissRequest = { actionDialog = false }, containerColor = MorgaDesign.paper) {
            // Swaps this sheet for the folder dialog by clearing one flag and setting the other in
            // the same click.
            DesignAction(designText("folders"), DesignIcon.Folder, modifier = Modifier.fillMaxWidth().padding(16.dp)) { actionDialog = false; folderDialog = true }
            DesignAction(designText("delete"), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { actionDialog = false; demoNotice() }
        }
    }
    if (actionDialog && desktop) AlertDialog(
        onDismissRequest = { actionDialog = false },
        title = { Text(designText("actions")) },
        text = {
            Column {
                DesignAction(designText("folders"), DesignIcon.Folder, modifier = Modifier.fillMaxWidth()) { actionDialog = false; folderDialog = true }
                // Delete only closes the dialog and raises the demo notice.
                DesignAction(designText("delete"), modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { actionDialog = false; demoNotice() }
            }
        },
        confirmButton = { TextButton({ actionDialog = false }) { Text("OK") } },
    )
    // The notice dialog appears whenever notice is non-null, whoever set it, and both the dismiss
    // request and the OK button clear it back to null.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            title = { Text("MOrga") },
            text = { Text(it) },
            confirmButton = { TextButton({ notice = null }) { Text("OK") } },
        )
    }
}
}
