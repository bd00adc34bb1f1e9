package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * This is used when the server offers no languages at all.
 */
private fun defaultLanguage(): String = "en"

@Composable
private fun languageOptions() = listOf(
    "en" to tr("admin.locale.en"),
    "fr" to tr("admin.locale.fr"),
    "de" to tr("admin.locale.de"),
    "es" to tr("admin.locale.es"),
)

@Composable
fun AdminTranslationSettings(
    store: SettingsStore,
    session: String,
    generation: Int,
    onSaved: (String?, String?, Int?) -> Unit,
) {
    // Ámbito propio del composable; se cancela al desmontarlo.
    val worker = rememberCoroutineScope()
    // The scope is cancelled when the composable leaves composition, which stops any running load
    // or save coroutines from writing state afterwards.
    DisposableEffect(Unit) {
        onDispose { worker.cancel() }
    }

    val context = LocalContext.current
    var snapshot by remember { mutableStateOf<MorgaTranslationSnapshot?>(null) }
    val loading = remember { mutableStateOf(false) }
    val apiError = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    var language by remember { mutableStateOf(defaultLanguage()) }
    var query by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    var drafts by remember { mutableStateOf(mapOf<String, String>()) }
    val truncated = stringResource(R.string.admin_load_failed)
    val savedMessage = tr("admin.translation.saved")

    // A load or save that finishes after the settings session generation has moved on is dropped,
    // so replies from an earlier session never touch this screen's state or call onSaved.
    fun stale(): Boolean = generation != settingsSessionGeneration
    fun report(saveAnswered: Boolean) {
        // A successful save reports only the message. A failure reports no message, the
        // AUTH_FAILED code and the generation it belongs to.
        if (saveAnswered) onSaved(savedMessage, null, null) else onSaved(null, AUTH_FAILED, generation)
    }

    fun load() {
        loading.value = true
        apiError.value = false
        worker.launch {
            // Base web resuelta o, si no la hay, la URL normalizada.
            val target = resolveWebTarget(settingsNow())
                ?: normalizeWebServerUrl(settingsNow())
            val result = fetchTranslations(target, session)
            // Checked right after the network call and before any state is written. A stale reply
            // leaves every field as it was.
            if (stale()) return@launch
            loading.value = false
            // An unauthorized reply goes to the caller as AUTH_FAILED together with this
            // generation, and the snapshot is left unchanged.
            if (result.unauthorized) {
                report(false)
                return@launch
            }
            result.snapshot?.let {
                snapshot = it
                val fallback = defaultLanguage()
                // The snapshot's own language is kept if the server offers it. Otherwise the first
                // offered language is used, and "en" is used when the list is empty.
                language =
                    if (it.language in it.languages) it.language else it.languages.firstOrNull() ?: fallback
            }
            // A reply with no snapshot marks the load as failed. A 401 never gets here because it
            // returns earlier.
            apiError.value = result.snapshot == null
        }
    }
    LaunchedEffect(session, generation) { load() }

    fun save(deleteKey: String?) {
        saving.value = true
        worker.launch {
            val plan = resolveWritePlan(settingsNow())
            if (stale()) return@launch
            val outcome =
                when (plan) {
                    WritePlan.NoUrl ->
                        TranslationWriteOutcome.Failed(null, context.getString(R.string.app_state_no_url))
                    WritePlan.Denied ->
                        TranslationWriteOutcome.Failed(null, context.getString(R.string.admin_forbidden))
                    is WritePlan.ServerScoped ->
                        appBgShifted {
                            writeTranslation(
                                plan.base, session, language, key,
                                drafts.entries.associate { it.key to it.value }, deleteKey, truncated,
                            )
                        }
                    is WritePlan.OptionalWeb ->
                        appBgShifted {
                            writeTranslationWeb(
                                session, language, key,
                                drafts.entries.associate { e -> e.key to e.value }, deleteKey, truncated,
                            )
                        }
                }
            // Checked a second time because the write can take long enough for the session
            // generation to change while it runs.
            if (stale()) return@launch
            saving.value = false
            when (outcome) {
                is TranslationWriteOutcome.Done -> {
                    // Se aplica el diccionario devuelto y se recargan las claves.
                    applyDictionary(language, outcome.dictionary)
                    // The order matters here. Drafts and the selected key are cleared before the
                    // reload, so the editor does not reopen on stale text once the fresh snapshot
                    // comes in.
                    drafts = emptyMap()
                    key = ""
                    load()
                    report(true)
                }
                is TranslationWriteOutcome.Failed -> onSaved(null, outcome.message, generation)
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
    ) {
        Text(
            text = tr("admin.translations"),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = tr("admin.translation.subtitle"),
            style = MaterialTheme.typography.bodySmall,
        )

        // Idioma por etiqueta localizada.
        val options = languageOptions()
        SelectDropdown(
            label = tr("admin.translation.language"),
            options = options,
            selected = language,
            enabled = snapshot != null,
        ) { code ->
            language = code
        }

        // Búsqueda: filtra las claves.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(tr("admin.translation.search")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        when {
            loading.value ->
                Text(
                    text = stringResource(R.string.app_state_loading),
                    style = MaterialTheme.typography.bodySmall,
                )
            snapshot == null ->
                Text(
                    text =
                        if (apiError.value) {
                            tr("admin.translation.load_failed")
                        } else {
                            // With no snapshot and no API error, either no load has finished yet
                            // or there is no server address, so the no-URL message is shown.
                            stringResource(R.string.app_state_no_url)
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            else -> {
                // This branch is reached only after the null case above, so the snapshot is
                // non-null here.
                val snap = snapshot!!
                val lang = language
                // A language with no stored entries falls back to an empty map, which sends the
                // screen to the "nothing yet" branch.
                val existing = snap.existing[lang].orEmpty()
                // Defaults and stored keys are merged, so a key shows up once even when it exists
                // in both. The search is trimmed, case-insensitive and matches substrings, and an
                // empty search keeps every key.
                val keys =
                    (snap.defaults + existing)
                        .keys
                        .filter { candidate ->
                            val keyword = query.trim().lowercase()
                            keyword.isEmpty() || candidate.lowercase().contains(keyword)
                        }.sorted()
                if (creating) {
                    // Clave nueva: el ID queda editable y se valida antes de guardar.
                    val id = key
                    // The taken-key warning appears only for a non-empty id that already exists in
                    // the current language.
                    val alreadyExists = id.isNotEmpty() && id in existing
                    OutlinedTextField(
                        value = id,
                        onValueChange = { typed -> key = normalizeTranslationKey(typed) },
                        label = { Text(tr("admin.translation.new_key")) },
                        isError = alreadyExists,
                        supportingText = { if (alreadyExists) Text(tr("admin.translation.key_taken")) },
                        singleLine = true,
                        enabled = !saving.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // While a new key is being created, its draft is stored under the id as
                    // currently typed. Renaming the id therefore starts a new draft entry.
                    val value = drafts[id] ?: ""
                    OutlinedTextField(
                        value = value,
                        onValueChange = { next ->
                            drafts = drafts + (id to next)
                        },
                        label = { Text(tr("admin.translation.value")) },
                        enabled = !saving.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Save needs an id that matches the key pattern and is not already stored.
                    // Defaults that are not stored for this language can still be created.
                    val valid = translationKeyRegex.matches(id) && (id !in existing)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            enabled = !saving.value && valid,
                            onClick = { save(null) },
                        ) { Text(tr("common.save")) }
                        TextButton(
                            enabled = !saving.value,
                            onClick = {
                                creating = false
                                key = ""
                            },
                        ) { Text(tr("common.back")) }
                    }
                } else if (existing.isNotEmpty()) {
                    // Claves existentes: selección por niveles o por el
                    // catálogo completo.
                    var levels by remember(lang) { mutableStateOf<TranslationKeyLevels?>(null) }
                    // Levels are rebuilt whenever the stored entries change, for example after a
                    // reload following a save.
                    LaunchedEffect(existing) { levels = translationKeyLevels(existing) }
                    val picked = levels
                    // Until the levels are computed, a loading line is shown in place of the
                    // picker.
                    if (picked == null) {
                        Text(
                            text = stringResource(R.string.app_state_loading),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (key.isNotEmpty() && key in existing) {
                        // Clave seleccionada: editor de valor con su ruta madre
                        // clicable + acciones.
                        val id = key
                        val saved = existing[id].orEmpty()
                        // An unsaved draft takes precedence over the stored value.
                        val current = drafts[id] ?: saved
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            when (val crumb = translationKeyBreadcrumbSegments(id)) {
                                is TranslationCrumb.Distinct -> {
                                    // Prefijo clicable (vuelve al nivel madre) +
                                    // clave final resaltada.
                                    Text(
                                        text = crumb.prefix,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.primary,
                                        modifier =
                                            Modifier
                                                .clickable {
                                                    // Clicking the parent path moves up one level and
                                                    // clears the selection, which closes the editor.
                                                    levels = picked.back()
                                                    key = ""
                                                }
                                                .padding(horizontal = 4.dp, vertical = 2.dp),
                                    )
                                    Text(
                                        text = "› ${crumb.last}",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier =
                                            Modifier
                                                .weight(1f)
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                                .padding(horizontal = 4.dp, vertical = 2.dp),
                                    )
                                }
                                is TranslationCrumb.Same ->
                                    // Niveles consecutivos iguales: dos líneas
                                    // con el mismo segmento; la clave final
                                    // resaltada ocupa todo el ancho.
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text(
                                            text = crumb.segment,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.primary,
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        levels = picked.back()
                                                        key = ""
                                                    }
                                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                        )
                                        Text(
                                            text = "› ${crumb.segment}",
                                            style = MaterialTheme.typography.bodySmall,
                                            fontWeight = FontWeight.SemiBold,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                        )
                                    }
                                is TranslationCrumb.Single ->
                                    // Clave de 1 segmento: no tiene madre, no es
                                    // clicable.
                                    Text(
                                        text = crumb.segment,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f).padding(4.dp),
                                    )
                            }
                        }
                        OutlinedTextField(
                            value = current,
                            onValueChange = { next -> drafts = drafts + (id to next) },
                            label = { Text(tr("admin.translation.value")) },
                            keyboardOptions =
                                KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Ascii,
                                ),
                            enabled = !saving.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Save is enabled only when the value differs from the stored one and is
                        // not empty, so a value cannot be cleared by saving an empty string.
                        val dirty = current != saved && current.isNotEmpty()
                        // Keys that have a default cannot be deleted, only keys that exist solely
                        // as stored entries.
                        val removable = id !in snap.defaults
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                enabled = !saving.value && dirty,
                                onClick = { save(null) },
                            ) { Text(tr("common.save")) }
                            TextButton(
                                enabled = !saving.value && removable,
                                onClick = { save(id) },
                            ) { Text(tr("admin.translation.delete")) }
                            TextButton(
                                enabled = !saving.value,
                                onClick = {
                                    key = ""
                                    drafts = drafts - id
                                },
                            ) { Text(tr("common.back")) }
                        }
                        if (!removable) {
                            Text(
                                text = tr("admin.translation.not_removable"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else if (levels?.showFlat == true) {
                        // Catálogo completo (modo plano) con barra de
                        // desplazamiento.
                        TranslationKeyList(
                            matches = keys,
                            selected = key,
                            enabled = !saving.value,
                            onSelected = { selected ->
                                levels = picked.back()
                                // "" deselecciona (vuelve al modo selector en
                                // vez de abrir un editor vacío); el buscador
                                // se vacía.
                                key = selected
                                drafts = drafts - selected
                                query = ""
                            },
                        )
                    } else {
                        SelectDropdown(
                            label =
                                if (picked.level == 0) {
                                    tr("admin.translation.select_key")
                                } else {
                                    tr("admin.translation.select_sub")
                                },
                            options = picked.options,
                            selected = picked.options.firstOrNull()?.first.orEmpty(),
                            enabled = !saving.value && picked.options.isNotEmpty(),
                        ) { choice ->
                            val advanced = picked.choose(choice)
                            levels = advanced
                            // Once every level has been chosen, the chosen segments joined with
                            // dots become the key, and that opens the editor above.
                            if (advanced.done) key = advanced.elegidos.joinToString(".")
                        }
                        TextButton(
                            enabled = !saving.value,
                            onClick = { creating = true },
                        ) { Text(tr("admin.translation.new_key")) }
                    }
                } else {
                    Text(
                        text = tr("admin.translation.nothing_yet"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        enabled = !saving.value,
                        onClick = { creating = true },
                    ) { Text(tr("admin.translation.new_key")) }
                }
            }
        }
    }
}

@Composable
private fun TranslationKeyList(
    matches: List<String>,
    selected: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
) {
    Text(
        text = tr("admin.translation.key"),
        style = MaterialTheme.typography.labelLarge,
    )
    // The early return means the list is never laid out with zero rows, which would also make its
    // height 0dp.
    if (matches.isEmpty()) {
        Text(
            text = tr("admin.translation.no_matches"),
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    val scroll = rememberLazyListState()
    val rowHeight = 38.dp
    val outline = MaterialTheme.colorScheme.outlineVariant
    val thumb = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val shape = MaterialTheme.shapes.small
    // Mantiene la clave seleccionada a la vista.
    LaunchedEffect(matches, selected) {
        // indexOf returns -1 when nothing in matches is selected. The coercion turns that into 0,
        // so the list scrolls to the top.
        val index = matches.indexOf(selected).coerceAtLeast(0)
        // The list only scrolls when the target row is off screen, so picking a row that is
        // already visible does not make it jump.
        if (scroll.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            scroll.scrollToItem(index)
        }
    }
    LazyColumn(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(rowHeight * min(8, matches.size))
                .clip(shape)
                .border(1.dp, outline, shape)
                .selectableGroup()
                .drawWithContent {
                    drawContent()
                    // Barra de desplazamiento dibujada sobre la lista.
                    val rowPx = rowHeight.toPx()
                    val total = rowPx * matches.size
                    // When every row fits in the viewport there is nothing to scroll, so no thumb
                    // is drawn.
                    if (total > size.height) {
                        // The thumb is as tall as the visible share of the list. Example: 20
                        // matches at 38dp each give a total of 760dp and a 304dp viewport, so the
                        // thumb is 304 × 304 / 760 = 121.6dp.
                        val thumbHeight = size.height * size.height / total
                        // The scrolled distance is worked out from the first visible row's index
                        // and its offset. This holds only because every row has the same fixed
                        // rowHeight.
                        val scrolled = scroll.firstVisibleItemIndex * rowPx + scroll.firstVisibleItemScrollOffset
                        // The thumb top is the scrolled fraction of the whole list mapped onto the
                        // viewport. Example: 190dp scrolled of 760dp places the top at 0.25 × 304
                        // = 76dp.
                        val top = scrolled / total * size.height
                        val width = 4.dp.toPx()
                        drawRect(
                            color = thumb,
                            topLeft = Offset(size.width - width, top),
                            size = Size(width, thumbHeight),
                        )
                    }
                },
        state = scroll,
    ) {
        items(matches) { candidate ->
            Text(
                text = candidate,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (candidate == selected) FontWeight.SemiBold else null,
                maxLines = 1,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(rowHeight)
                        .selectable(selected = candidate == selected, enabled = enabled) { onSelected(candidate) }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
            )
        }
    }
}
