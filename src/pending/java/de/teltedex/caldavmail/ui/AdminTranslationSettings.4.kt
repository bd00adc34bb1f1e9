package de.teltedex.caldavmail.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import kotlinx.coroutines.launch

@Composable
fun AdminTranslationSettings(
    snapshot: MorgaTranslationSnapshot,
    controller: MorgaCloudController,
    actorId: String,
    padding: PaddingValues,
) {
    // Keyed on the incoming snapshot, so a new snapshot from the caller replaces any locally saved
    // one and the screen rebuilds from it.
    val snapshotState = remember(snapshot) { mutableStateOf(snapshot) }
    val queryState = rememberSaveable { mutableStateOf("") }
    val keyState = rememberSaveable { mutableStateOf("") }
    // Drafts use plain remember, so unsaved edits are lost on configuration change, while the
    // other fields survive through rememberSaveable.
    val draftsState = remember { mutableStateOf(emptyMap<String, String>()) }
    val translationResultState = rememberSaveable { mutableStateOf("") }
    val transferMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    val creatingState = rememberSaveable { mutableStateOf(false) }
    val languageState = rememberSaveable { mutableStateOf<String?>(null) }
    val statusState = rememberSaveable { mutableStateOf<String?>(null) }
    val busyState = rememberSaveable { mutableStateOf(false) }
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmResetState = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    val current = readSnapshot(snapshotState)
    val languages = current.languages
    // getValue throws if the snapshot has no "de" catalog; this screen assumes German is always
    // present.
    val german = current.catalogs.getValue("de")
    // The key list is the sorted union of German keys and every listed language's keys, so a key
    // present in only one catalog still shows up.
    val keys = (german.keys + languages.flatMap { current.catalogs.getValue(it.code).keys }).toSortedSet().toList()
    val filtered = keys.filter { key ->
        val source = readQuery(queryState).trim()
        // A blank query matches every key; otherwise a key matches by its own name or by any
        // language's text, ignoring case.
        source.isEmpty() || key.contains(source, ignoreCase = true) ||
            languages.any { language ->
                current.catalogs.getValue(language.code)[key].orEmpty().contains(source, ignoreCase = true)
            }
    }
    val selectedKey = readKey(keyState)
    val original = languages.associate { language ->
        language.code to current.catalogs.getValue(language.code)[selectedKey].orEmpty()
    }
    // Compared against the loaded text for each language; a missing draft counts as a change
    // whenever the stored text is not null.
    val hasChanges = original.any { (code, value) -> readDrafts(draftsState)[code] != value }
    // A new key is only allowed when it is not already known and has 1 to 180 characters from
    // letters, digits and _ . : -. For example "mail.send:retry" passes and "mail send" does not.
    val canCreate = (isCreating(creatingState) || hasChanges) &&
        selectedKey.isNotBlank() &&
        selectedKey !in keys &&
        selectedKey.matches(Regex("""^[A-Za-z0-9_.:-]{1,180}$"""))
    val targets = languages.filter { it.code != "de" }
    // Applies the field values returned by selectTranslationEntry; entries with other names are
    // ignored.
    fun select(key: String, snapshot: MorgaTranslationSnapshot) {
        selectTranslationEntry(snapshot, key).forEach { (entryKey, value) ->
            when (entryKey) {
                "selectedKey" -> writeKey(keyState, value as String)
                "creating" -> writeCreating(creatingState, value as Boolean)
                "language" -> writeLanguage(languageState, value as String)
                "translationResult" -> writeTranslationResult(translationResultState, value as String)
                "drafts" -> writeDrafts(draftsState, value as Map<String, String>)
                "transferMessage" -> writeTransferMessage(transferMessageState, value as String?)
            }
        }
    }
    suspend fun save(reset: Boolean) {
        val latest = readSnapshot(snapshotState) ?: return
        // Revision and key are taken before the request starts.
        val revision = latest.revision
        // The key is read once so a later edit of the key field cannot redirect this save to
        // another entry.
        val entryKey = readKey(keyState)
        request(busyState, statusState, errorState) {
            // With no languages listed, every draft is sent as is; otherwise only non-blank drafts
            // that differ from the loaded text are sent, so blank fields never overwrite stored
            // values.
            val values = if (readSnapshot(snapshotState)?.languages.isNullOrEmpty()) {
                readDrafts(draftsState)
            } else {
                readDrafts(draftsState).filterKeys { language ->
                    readDrafts(draftsState)[language].orEmpty().isNotBlank() &&
                        readDrafts(draftsState)[language].orEmpty() != original[language].orEmpty()
                }
            }
            // A reset passes null instead of values; the revision and key are sent either way.
            val updated = controller.updateTranslation(actorId, revision, entryKey, values.takeUnless { reset })
            writeSnapshot(snapshotState, updated)
            // If the saved key no longer exists in the German catalog, such as after resetting a
            // newly created key, selection falls back to the smallest German key, or to an empty
            // key when that catalog is empty.
            select(entryKey.takeIf { it in updated.catalogs["de"].orEmpty() } ?: updated.catalogs["de"].orEmpty().keys.minOrNull().orEmpty(), updated)
            writeStatus(statusState, if (reset) "admin.translation.reset_done" else "admin.translation.saved")
        }
    }

    AdminBlock(
        title = "admin.translation.title",
        status = statusState,
        error = errorState,
        modifier = Modifier.padding(padding),
    ) {
        Text(tr("admin.translation.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(readQuery(queryState), { writeQuery(queryState, it) }, label = { Text(tr("admin.translation.search")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // At most 40 matches are listed; the hint below asks for a narrower search when there are
        // more.
        filtered.take(40).forEach { key ->
            TextButton({ readSnapshot(snapshotState)?.let { select(key, it) } }, Modifier.fillMaxWidth()) {
                Text(key, Modifier.fillMaxWidth(), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (filtered.size > 40) Text(tr("admin.translation.filter"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Input is cut at 180 characters to match the limit in the key pattern.
        AuthField(readKey(keyState), { writeKey(keyState, it.take(180)) }, "admin.translation.key", false, "admin.translation.key_help")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                adminTranslationLanguageState(
                    key = readKey(keyState),
                    languageCodes = languages.map { it.code },
                    baseCatalog = current.baseCatalog,
                    overlay = current.overlays.getValue("de"),
                    localBaseline = current.localBaseline,
                ).orEmpty().tr(),
                modifier = Modifier.weight(1f),
            )
            TextButton({
                writeTransferMessage(
                    transferMessageState,
                    try {
                        // A clipboard failure raising IllegalStateException is shown as a message
                        // instead of crashing the screen.
                        clipboard.setText(AnnotatedString(adminTranslationPrompt(readKey(keyState), original.getValue("de"), targets)))
                        "admin.translation.prompt_copied"
                    } catch (e: IllegalStateException) {
                        "admin.translation.prompt_copy_failed"
                    },
                )
            }, enabled = readKey(keyState).isNotBlank() && original.getValue("de").isNotBlank()) { Text(tr("admin.translation.copy_prompt")) }
        }
        OutlinedTextField(readTranslationResult(translationResultState), { writeTranslationResult(translationResultState, it); writeTransferMessage(transferMessageState, null) }, label = { Text(tr("admin.translation.result")) }, placeholder = { Text(adminTranslationExample(targets)) }, isError = !adminTranslationResultIsUsable(readTranslationResult(translationResultState), readKey(keyState), original.getValue("de")), modifier = Modifier.fillMaxWidth(), minLines = 7)
        Button({
            // Only target languages are accepted from the pasted result; null means it could not
            // be parsed.
            val parsed = parseAdminTranslationResult(readTranslationResult(translationResultState), original.getValue("de"), targets.map { it.code }.toSet())
            if (parsed == null) {
                writeTransferMessage(transferMessageState, "admin.translation.result_invalid")
            } else {
                // Parsed values are merged over the existing drafts, so languages not in the
                // result keep their edits.
                writeDrafts(draftsState, readDrafts(draftsState) + parsed)
                // targets.first() throws if German is the only language.
                if (readLanguage(languageState) !in parsed) writeLanguage(languageState, targets.first().code)
                writeTranslationResult(translationResultState, "")
                writeTransferMessage(transferMessageState, "admin.translation.result_applied")
            }
        }, Modifier.fillMaxWidth()) { Text(tr("admin.translation.apply_result")) }
        readTransferMessage(transferMessageState)?.let { Text(it.tr(), color = MaterialTheme.colorScheme.primary) }
        // Falls back to the first language when the chosen code is unset or no longer listed; this
        // throws if there are no languages.
        val language = languages.firstOrNull { it.code == readLanguage(languageState) } ?: languages.first()
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            languages.forEach { FilterChip(it.code == language.code, { writeLanguage(languageState, it.code) }, { Text(it.code.uppercase()) }) }
        }
        Text(language.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(readDrafts(draftsState)[language.code].orEmpty(), {}, label = { Text(tr("admin.translation.source")) }, enabled = false, modifier = Modifier.fillMaxWidth(), minLines = 2)
        // Writes under the stored language code, which can be null or stale while the chip shown
        // falls back to the first language.
        OutlinedTextField(readDrafts(draftsState)[language.code].orEmpty(), { writeDrafts(draftsState, readDrafts(draftsState) + (readLanguage(languageState) to it)) }, label = { Text(tr("admin.translation.localized")) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        // Counts blank drafts only to switch the save label; saving still proceeds.
        val missingTranslations = languages.count { readDrafts(draftsState)[it.code].isNullOrBlank() }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            TextButton({ scope.launch { save(false) } }, enabled = !readBusy(busyState) && (hasChanges || canCreate)) { Text(tr(if (missingTranslations > 0) "admin.translation.save_empty" else "admin.translation.save")) }
            // Discarding during creation has no existing entry to return to, so it jumps to the
            // first known key.
            TextButton({ readSnapshot(snapshotState)?.let { select(if (isCreating(creatingState)) keys.firstOrNull().orEmpty() else readKey(keyState), it) } }, enabled = !readBusy(busyState)) { Text(tr("admin.translation.discard")) }
            // Reset is hidden while creating, since a key not yet saved has nothing stored to
            // reset.
            if (!isCreating(creatingState)) {
                TextButton({ writeConfirmReset(confirmResetState, true) }, enabled = !readBusy(busyState)) { Text(tr("admin.translation.reset")) }
            }
        }
    }
    if (readConfirmReset(confirmResetState)) AlertDialog(
        { writeConfirmReset(confirmResetState, false) },
        confirmButton = {
            TextButton({
                // The dialog closes before the save starts, so a second confirm cannot launch
                // another reset.
                writeConfirmReset(confirmResetState, false)
                scope.launch { save(true) }
            }) { Text(tr("admin.translation.reset")) }
        },
        dismissButton = { TextButton({ writeConfirmReset(confirmResetState, false) }) { Text(tr("button.cancel")) } },
        title = { Text(tr("admin.translation.reset")) },
        text = {
            Text(
                tr("admin.translation.reset_confirm", selectedKey),
                modifier = Modifier.semantics { contentDescription = tr("a11y.dialog.confirm_destructive") },
            )
        },
    )
}
