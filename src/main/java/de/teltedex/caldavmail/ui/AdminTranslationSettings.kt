/*
 * Provides an admin screen for editing translation texts per key and language, loaded from and
 * saved through the controller for the given actor. The screen holds a loaded snapshot of all
 * catalogs and a map of per-language drafts for one key. selectKey is the single way drafts are
 * refilled from the snapshot, and the refresh, save and reset paths all end by calling it. German
 * is treated as the source language: machine translation goes through the clipboard as a JSON
 * request, and the answer is pasted back and merged into the drafts before saving.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import de.teltedex.caldavmail.domain.availableLanguages
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Accepts 1 to 180 characters: a lowercase ASCII letter followed by up to 179 lowercase letters,
 * digits, '_', '.' or '-'. Both the transfer and the save controls require a key to match it.
 */
private val translationKeyPattern = Regex("[a-z][a-z0-9_.-]{0,179}")

@Composable
fun AdminTranslationSettings(controller: MorgaCloudController, actorId: String) {
    val scope = rememberCoroutineScope()
    // All state is keyed on actorId, so switching actor discards the snapshot, drafts and
    // messages.
    var snapshot by remember(actorId) { mutableStateOf<MorgaTranslationSnapshot?>(null) }
    var query by remember(actorId) { mutableStateOf("") }
    var key by remember(actorId) { mutableStateOf("") }
    var creating by remember(actorId) { mutableStateOf(false) }
    var drafts by remember(actorId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var language by remember(actorId) { mutableStateOf("de") }
    var busy by remember(actorId) { mutableStateOf(true) }
    var status by remember(actorId) { mutableStateOf<String?>(null) }
    var error by remember(actorId) { mutableStateOf<String?>(null) }
    var confirmReset by remember(actorId) { mutableStateOf(false) }
    // Also keyed on key, creating and the snapshot revision, so the pasted result is cleared on
    // every key change, keystroke in the new-key field, mode switch or successful save.
    var translationResult by remember(actorId, key, creating, snapshot?.revision) { mutableStateOf("") }
    var transferMessage by remember(actorId, key, creating, snapshot?.revision) { mutableStateOf<String?>(null) }
    val catalogs = snapshot?.catalogs.orEmpty()
    val languages = snapshot?.availableLanguages().orEmpty()
    val languageCodes = languages.map { it.code }
    val targetLanguages = languages.filterNot { it.code == "de" }
    // Union of keys over all language catalogs, deduplicated and sorted, so a key stored in only
    // one language still appears.
    val keys = remember(catalogs) { catalogs.values.flatMap { it.keys }.distinct().sorted() }
    val normalizedQuery = query.trim()
    // A blank query shows every key; otherwise a key stays if its name or its text in any language
    // contains the query, ignoring case.
    val visibleKeys = remember(keys, catalogs, normalizedQuery) {
        keys.filter { candidate ->
            normalizedQuery.isEmpty() ||
                candidate.contains(normalizedQuery, ignoreCase = true) ||
                catalogs.values.any { it[candidate]?.contains(normalizedQuery, ignoreCase = true) == true }
        }
    }
    // Stored text per language for the current key, with "" where a catalog lacks it; this is the
    // baseline for detecting edits.
    val originalDrafts = languageCodes.associateWith { code ->
        catalogs[code]?.get(key).orEmpty()
    }
    // In create mode any typed key or non-empty text counts as unsaved. Otherwise drafts are
    // compared to the baseline; selectKey fills drafts for exactly the same language codes, so an
    // untouched key compares equal.
    val unsavedChanges = if (creating) key.isNotEmpty() || drafts.values.any { it.isNotEmpty() } else drafts != originalDrafts
    val clipboard = LocalClipboardManager.current

    // Loads the stored texts of one key from the current snapshot into the editor.
    fun selectKey(name: String) {
        // Reads the snapshot once so every language in the new drafts comes from the same catalog
        // set.
        val current = snapshot
        key = name
        creating = false
        drafts = current?.availableLanguages().orEmpty().associate { pack ->
            pack.code to current?.catalogs?.get(pack.code)?.get(name).orEmpty()
        }
        // Keeps the chosen language if the key has a draft slot for it, otherwise falls back to
        // German.
        if (language !in drafts.keys) language = "de"
        translationResult = ""
        transferMessage = null
    }

    // Clears old messages before the call; busy stays true until the call finishes, which disables
    // most inputs meanwhile.
    suspend fun reload() {
        busy = true
        status = null
        error = null
        runCatching { controller.adminTranslations(actorId) }
            .onSuccess { loaded ->
                snapshot = loaded
                val loadedKeys = loaded.catalogs.values.flatMap { it.keys }.distinct().sorted()
                // Keeps the current key if it still exists after reload, else picks the first key,
                // or "" when the catalogs are empty.
                selectKey(if (key in loadedKeys) key else loadedKeys.firstOrNull().orEmpty())
            }
            .onFailure { error = it.message ?: "admin.translation.failed" }
        busy = false
    }
    // Runs the first load, and loads again whenever actorId changes.
    LaunchedEffect(actorId) { reload() }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !busy) { Text(tr("action.refresh")) }
        if (snapshot != null) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy,
                label = { Text(tr("admin.translation.keys")) })
            // Selection is blocked while creating or with unsaved edits, so picking another key
            // cannot silently overwrite the drafts.
            TranslationKeyList(visibleKeys, key, !busy && !creating && !unsavedChanges, { selectKey(it) })
            // Switching to create mode starts from an empty key and empty drafts for all
            // languages.
            OutlinedButton({ key = ""; drafts = emptyMap(); creating = true }, enabled = !busy && !unsavedChanges && !creating) {
                Text(tr("admin.translation.add_key"))
            }
            // Input is lowercased and reduced to letters, digits, '.', '_' and '-'.
            // isLetterOrDigit admits non-ASCII letters and digits, so the pattern check still
            // decides whether the key can be used.
            if (creating) OutlinedTextField(key, { key = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '.' || char == '_' || char == '-' } },
                Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text(tr("admin.translation.key")) })
            if (creating || key.isNotEmpty()) {
                AdminSelection(tr("language.label"), language, languages.map { it.code to it.label }, enabled = !busy) { language = it }
                // When editing a non-German language, the German text is shown above as the
                // reference if it is not blank.
                if (language != "de") {
                    val germanSource = drafts["de"].orEmpty()
                    if (germanSource.isNotBlank()) {
                        Text(tr("admin.translation.master"), style = MaterialTheme.typography.labelLarge)
                        TranslationRichText(drafts["de"].orEmpty())
                    }
                }
                val value = drafts[language].orEmpty()
                // Edits only the entry of the selected language; the other drafts stay as they
                // are.
                OutlinedTextField(value, { drafts = drafts + (language to it) }, Modifier.fillMaxWidth(),
                    enabled = !busy, maxLines = 8, minLines = 3, label = { Text(tr("admin.translation.text")) })
                Text(tr("admin.translation.link_help"), style = MaterialTheme.typography.bodySmall)
                if (value.isNotBlank()) { Text(tr("admin.translation.preview"), style = MaterialTheme.typography.labelLarge); TranslationRichText(value, language) }
                val germanPrimary = drafts["de"].orEmpty()
                // Requires a valid key that, when new, is not already taken, a non-blank German
                // text and at least one non-German language.
                val transferEnabled = !busy && translationKeyPattern.matches(key) && (!creating || key !in keys) && germanPrimary.isNotBlank() && targetLanguages.isNotEmpty()
                OutlinedButton(
                    onClick = {
                        val request = JsonObject(mapOf(
                            "source_language" to JsonPrimitive("de"),
                            "translate_to_languages" to JsonArray(targetLanguages.map { JsonPrimitive(it.code) }),
                            "key" to JsonPrimitive(key),
                            "de" to JsonPrimitive(germanPrimary),
                        ))
                        clipboard.setText(AnnotatedString(request.toString()))
                        transferMessage = "admin.translation.options_loaded"
                    },
                    enabled = transferEnabled,
                ) { Text(tr("admin.translation.transfer_all")) }
                // Takes the pasted JSON answer. Typing clears the previous transfer message, and
                // the placeholder lists the expected language codes.
                OutlinedTextField(
                    translationResult,
                    { translationResult = it; transferMessage = null },
                    Modifier.fillMaxWidth(),
                    enabled = transferEnabled,
                    label = { Text(tr("admin.translation.result")) },
                    placeholder = { Text(targetLanguages.joinToString(", ") { it.code }) },
                    maxLines = 6,
                    minLines = 2,
                )
                OutlinedButton(
                    onClick = {
                        runCatching { Json.parseToJsonElement(translationResult).jsonObject }
                            .onSuccess { result ->
                                drafts = drafts + ("de" to germanPrimary) + targetLanguages.mapNotNull { target ->
                                    (result[target.code] as? JsonPrimitive)?.contentOrNull?.let { target.code to it }
                                }
                                transferMessage = "admin.translation.added"
                            }
                            .onFailure { transferMessage = "admin.translation.failed" }
                    },
                    enabled = transferEnabled && translationResult.isNotBlank(),
                ) { Text(tr("admin.translation.apply")) }
                transferMessage?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                // Without a language list in the snapshot, every language's draft must pass
                // validAdminTranslationValue. Otherwise German must be non-blank, at least one
                // text must differ from the baseline, and only changed texts are validated.
                val canSave = unsavedChanges && translationKeyPattern.matches(key) && (!creating || key !in keys) &&
                    if (snapshot?.languages.isNullOrEmpty()) {
                        languageCodes.all { code -> validAdminTranslationValue(drafts[code].orEmpty()) }
                    } else {
                        drafts["de"].orEmpty().isNotBlank() &&
                            drafts.any { (code, text) -> text != originalDrafts[code].orEmpty() } &&
                            drafts.all { (code, text) -> text == originalDrafts[code].orEmpty() || validAdminTranslationValue(text) }
                    }
                Button(onClick = {
                    scope.launch {
                        // The key is captured before the suspend call so the reselect after saving
                        // targets the key that was sent.
                        val selected = key
                        busy = true; status = null; error = null
                        runCatching {
                            val source = drafts["de"].orEmpty()
                            // Sends the revision the drafts were based on, the changed non-German
                            // texts, and the German text in every case. A missing snapshot throws
                            // inside runCatching and ends up as the error message.
                            controller.updateTranslation(actorId, checkNotNull(snapshot).revision, selected,
                                drafts.filter { (code, text) -> code != "de" && text != originalDrafts[code].orEmpty() } + ("de" to source))
                        }.onSuccess { snapshot = it; selectKey(selected); status = "admin.translation.saved" }
                            .onFailure { error = it.message ?: "admin.translation.failed" }
                        busy = false
                    }
                }, enabled = !busy && canSave) { Text(tr("admin.translation.save_key")) }
                // Discards edits: in create mode it returns to the first existing key, otherwise
                // it reloads the current key's texts from the snapshot.
                if (unsavedChanges || creating) TextButton(onClick = { selectKey(if (creating) keys.firstOrNull().orEmpty() else key) }, enabled = !busy) { Text(tr("admin.translation.reload_key")) }
                // Offered only when some override map contains this key, and disabled while edits
                // are pending.
                if (!creating && snapshot?.overrides?.values?.any { override -> key in override } == true)
                    OutlinedButton(onClick = { confirmReset = true }, enabled = !busy && !unsavedChanges) { Text(tr("admin.translation.reset_key")) }
            }
        }
        if (busy) Text(tr("admin.translation.loading"))
        status?.let { Text(tr(it)) }; error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }
    // Confirming closes the dialog first, then sends the key with null instead of texts. It
    // refreshes the snapshot and selection the same way saving does.
    if (confirmReset) AlertDialog({ confirmReset = false }, confirmButton = {
        TextButton({ confirmReset = false
            scope.launch { val selected = key; busy = true; status = null; error = null
                runCatching { controller.updateTranslation(actorId, checkNotNull(snapshot).revision, selected, null) }.onSuccess { snapshot = it; selectKey(selected)
                    status = "admin.translation.done" }.onFailure { error = it.message ?: "admin.translation.failed" }; busy = false } }) { Text(tr("action.delete")) }
    }, dismissButton = { TextButton({ confirmReset = false }) { Text(tr("action.cancel")) } },
        title = { Text(tr("admin.translation.reset_key")) },
        text = { Text(tr("admin.translation.reset_confirm")) })
}

/**
 * Lists keys in a scrolling column at most 220dp tall. The selected key gets a tinted background
 * and a check mark, and clicks are ignored while enabled is false.
 */
@Composable
private fun TranslationKeyList(keys: List<String>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        keys.forEach { candidate -> Surface(color = if (candidate == selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
            tonalElevation = if (candidate == selected) 1.dp else 0.dp, shape = MaterialTheme.shapes.small,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled) { onSelect(candidate) }) {
            Row(Modifier.heightIn(min = 48.dp).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text(candidate, color = MaterialTheme.colorScheme.onSurface)
                if (candidate == selected) Text("✓", color = MaterialTheme.colorScheme.primary)
            } } }
    }
}
