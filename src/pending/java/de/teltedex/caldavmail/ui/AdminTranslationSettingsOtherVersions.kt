/*
 * Edits translation keys per language through two Compose screens and the helpers around them. The
 * first screen loads a translation snapshot for a session on its own coroutine scope, lets the
 * user pick a key by stepping through levels or from a flat list, edit or create a value, and
 * write it back through a write plan, dropping replies whose session generation is out of date.
 * The second screen works on a snapshot handed in by its caller, keeps one draft per language for
 * a single selected key, offers search over keys and values and a copy-prompt and paste-result
 * round trip, and saves or resets through the controller inside request. request, select and the
 * small MutableState accessors set busy, status and error around each controller call. The
 * remaining functions draw a scrollbar thumb and emit key rows for lazy lists.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import de.teltedex.caldavmail.domain.availableLanguages
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// The other versions of the administration's translation settings, merged from the pieces
// AdminTranslationSettings.2–.5.kt: .2 is the Android screen (LocalContext, R.string), .3 and .5 the
// state-holder helpers of another screen (getKey/setKey, runTranslationAction exist nowhere), .4
// another screen (AdminBlock, AuthField, selectTranslationEntry exist nowhere). The desktop screen
// is ui/AdminTranslationSettings.kt; ForceSave/Reload/SaveTranslationSettings.kt wrap the .3 helpers.

private fun defaultLanguage(): String = "en"

/**
 * Pairs each language code with its localized label, in the fixed order en, fr, de, es; the pairs
 * feed the language SelectDropdown, which shows the label and returns the code.
 */
@Composable
private fun languageOptions() = listOf(
    "en" to tr("admin.locale.en"),
    "fr" to tr("admin.locale.fr"),
    "de" to tr("admin.locale.de"),
    "es" to tr("admin.locale.es"),
)

/**
 * Loads the translation snapshot for session, lets the user edit, create or delete keys of one
 * language, and reports through onSaved as (message, error, generation). Success passes the saved
 * message with two nulls; failures pass a null message, an error text and the generation the
 * screen was built for.
 */
@Composable
fun AdminTranslationSettings(
    store: SettingsStore,
    session: String,
    generation: Int,
    onSaved: (String?, String?, Int?) -> Unit,
) {
    // Ámbito propio del composable; se cancela al desmontarlo.
    val worker = rememberCoroutineScope()
    // Keyed on Unit, so it is registered once; on dispose it cancels the scope, and any load or
    // save still running stops before it can write into this screen's state.
    DisposableEffect(Unit) {
        onDispose { worker.cancel() }
    }

    // Used only in save, to resolve the error texts for the NoUrl and Denied plans.
    val context = LocalContext.current
    // Stays null until a load returns a snapshot; while null, the body shows a loading,
    // load-failed or no-URL text instead of the editor.
    var snapshot by remember { mutableStateOf<MorgaTranslationSnapshot?>(null) }
    // loading, apiError and saving are held as MutableState objects rather than delegated
    // properties, so they are read and written through .value.
    val loading = remember { mutableStateOf(false) }
    val apiError = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Starts at "en" and is reset after every successful load to a code the snapshot actually
    // lists.
    var language by remember { mutableStateOf(defaultLanguage()) }
    var query by remember { mutableStateOf("") }
    // The selected or newly typed key; "" means nothing is selected. save sends whatever it holds
    // at that moment.
    var key by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Edited values keyed by translation key; save sends the whole map, and a successful save
    // empties it.
    var drafts by remember { mutableStateOf(mapOf<String, String>()) }
    // Resolved once per composition and passed as the last text argument to both write calls.
    val truncated = stringResource(R.string.admin_load_failed)
    val savedMessage = tr("admin.translation.saved")

    // A load or save that finishes after the settings session generation has moved on is dropped,
    // so replies from an earlier session only clear the saving flag and never call onSaved.
    fun stale(): Boolean = generation != settingsSessionGeneration
    // Maps a reply to onSaved: true gives (savedMessage, null, null), false gives (null,
    // AUTH_FAILED, generation), so the caller can tell which session the failure belongs to.
    fun report(saveAnswered: Boolean) {
        if (saveAnswered) onSaved(savedMessage, null, null) else onSaved(null, AUTH_FAILED, generation)
    }

    // Raises loading and clears apiError before launching, so the body shows the loading text
    // until the reply arrives.
    fun load() {
        loading.value = true
        apiError.value = false
        worker.launch {
            // Base web resuelta o, si no la hay, la URL normalizada.
            val target = resolveWebTarget(settingsNow())
                ?: normalizeWebServerUrl(settingsNow())
            // The result carries an unauthorized flag and a nullable snapshot; both are inspected
            // below.
            val result = fetchTranslations(target, session)
            // A stale reply returns before any state is touched.
            if (stale()) return@launch
            loading.value = false
            // An unauthorized reply reports AUTH_FAILED and returns before apiError is set, so any
            // earlier snapshot stays on screen.
            if (result.unauthorized) {
                report(false)
                return@launch
            }
            // Keeps the snapshot's own language when it is listed, else the first listed one, else
            // "en". Example: language "fr" with languages ["de", "es"] gives "de"; an empty
            // languages list gives "en".
            result.snapshot?.let {
                snapshot = it
                val fallback = defaultLanguage()
                language =
                    if (it.language in it.languages) it.language else it.languages.firstOrNull() ?: fallback
            }
            // Set after a failed load, but a previously loaded snapshot is not cleared, so the
            // error text only appears when no snapshot was ever loaded.
            apiError.value = result.snapshot == null
        }
    }
    // Runs on first composition and again whenever session or generation changes, so a new session
    // always reloads.
    LaunchedEffect(session, generation) { load() }

    // A null deleteKey saves the drafts; a non-null deleteKey asks the write to delete that key.
    // saving is raised before the launch so the buttons lock at once.
    fun save(deleteKey: String?) {
        saving.value = true
        worker.launch {
            // The plan decides whether a request is made at all and which write call carries it.
            val plan = resolveWritePlan(settingsNow())
            // A stale generation unlocks the buttons and aborts before any write is sent.
            if (stale()) { saving.value = false; return@launch }
            // NoUrl and Denied become a Failed outcome locally, with a resource message and no
            // request; ServerScoped writes against plan.base, and OptionalWeb uses the web write
            // without a base. Both writes run inside appBgShifted and send the current language,
            // key, drafts, deleteKey and text.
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
            // Cleared before the stale check, so a reply that is dropped still unlocks the
            // buttons.
            saving.value = false
            if (stale()) return@launch
            // Done applies the returned dictionary for the language, empties drafts and key,
            // reloads, then reports success; Failed forwards its message together with the
            // generation.
            when (outcome) {
                is TranslationWriteOutcome.Done -> {
                    // Se aplica el diccionario devuelto y se recargan las claves.
                    applyDictionary(language, outcome.dictionary)
                    drafts = emptyMap()
                    key = ""
                    // Runs after key is cleared, so the editor closes and the refreshed keys
                    // appear without a selection.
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
        // Disabled until a snapshot exists; picking a code only changes language, and the key
        // lists below are rebuilt from that language's entries.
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

        // Order matters: loading is checked first, so during any reload the editor is hidden even
        // when a snapshot is present.
        when {
            loading.value ->
                Text(
                    text = stringResource(R.string.app_state_loading),
                    style = MaterialTheme.typography.bodySmall,
                )
            // With no snapshot, apiError picks the load-failed text; otherwise the no-URL text
            // shows, including the first frame before the launched load raises loading.
            snapshot == null ->
                Text(
                    text =
                        if (apiError.value) {
                            tr("admin.translation.load_failed")
                        } else {
                            stringResource(R.string.app_state_no_url)
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            else -> {
                // Non-null here because the branch above handles null.
                val snap = snapshot!!
                val lang = language
                // Keys and values saved for the chosen language; a language missing from the map
                // gives an empty map.
                val existing = snap.existing[lang].orEmpty()
                // Union of default and existing key names, kept when the trimmed, lower-cased
                // query is empty or contained in the lower-cased key, then sorted. Example: query
                // " Menu " becomes "menu" and matches "app.MENU.title".
                val keys =
                    (snap.defaults + existing)
                        .keys
                        .filter { candidate ->
                            val keyword = query.trim().lowercase()
                            keyword.isEmpty() || candidate.lowercase().contains(keyword)
                        }.sorted()
                // The new-key form takes precedence over both the editor and the selector while
                // creating is true.
                if (creating) {
                    // Clave nueva: el ID queda editable y se valida antes de guardar.
                    val id = key
                    // Checks only this language's saved keys, not the defaults, so a default-only
                    // key is not flagged as taken.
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
                    // The value is stored in drafts under the id as it is at that moment.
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
                    // Save needs the regex to match and the id to be new for this language; both
                    // checks rerun on every recomposition.
                    val valid = translationKeyRegex.matches(id) && (id !in existing)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            enabled = !saving.value && valid,
                            onClick = { save(null) },
                        ) { Text(tr("common.save")) }
                        // Leaves the form and clears the key; drafts typed in the form stay in the
                        // map.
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
                    // Rebuilds the levels whenever the language's saved entries change; until it
                    // has run, levels is null and the loading text shows. The remember above is
                    // keyed on lang, so switching language also starts from null.
                    LaunchedEffect(existing) { levels = translationKeyLevels(existing) }
                    val picked = levels
                    if (picked == null) {
                        Text(
                            text = stringResource(R.string.app_state_loading),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (key.isNotEmpty() && key in existing) {
                        // Clave seleccionada: editor de valor con su ruta madre
                        // clicable + acciones.
                        val id = key
                        // saved is the stored value; current shows the draft when there is one,
                        // else the stored value.
                        val saved = existing[id].orEmpty()
                        val current = drafts[id] ?: saved
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The breadcrumb shape decides the header: a clickable parent prefix,
                            // two lines for a repeated segment, or a single segment with no
                            // parent.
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
                                                    // Steps the levels back one step and clears key,
                                                    // which closes the editor and shows the selector
                                                    // again; this key's draft stays in drafts.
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
                                                        // Same as the prefix click above: one level back and
                                                        // the key cleared.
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
                        // Each edit stores the full text under the selected id in drafts.
                        OutlinedTextField(
                            value = current,
                            onValueChange = { next -> drafts = drafts + (id to next) },
                            label = { Text(tr("admin.translation.value")) },
                            keyboardOptions =
                                KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Text,
                                ),
                            enabled = !saving.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // An empty value never counts as a change, so a value cannot be saved as
                        // blank; removing a key goes through the delete button instead.
                        val dirty = current != saved && current.isNotEmpty()
                        // Keys that have a default cannot be deleted; the hint below explains why
                        // the button is disabled.
                        val removable = id !in snap.defaults
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                enabled = !saving.value && dirty,
                                onClick = { save(null) },
                            ) { Text(tr("common.save")) }
                            // Calls save with this id as deleteKey, so any pending drafts are sent
                            // along with the deletion.
                            TextButton(
                                enabled = !saving.value && removable,
                                onClick = { save(id) },
                            ) { Text(tr("admin.translation.delete")) }
                            // Drops only this key's draft, so reopening the key shows its saved
                            // value again.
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
                        // Each choice advances the levels. Once they report done, the chosen
                        // segments are joined with dots into the key. Example: ["menu", "file",
                        // "open"] gives "menu.file.open", which opens the editor when that key is
                        // saved. The label distinguishes the first level from deeper ones.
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
                            if (advanced.done) key = advanced.elegidos.joinToString(".")
                        }
                        // Switches to the new-key form; key keeps its current text, so it starts
                        // in the ID field.
                        TextButton(
                            enabled = !saving.value,
                            onClick = { creating = true },
                        ) { Text(tr("admin.translation.new_key")) }
                    }
                } else {
                    // Shown when the language has no saved keys; creating a key is the only action
                    // offered.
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

/**
 * Lists matching keys with a fixed row height, shows at most eight rows at a time, draws its own
 * scrollbar thumb and keeps the selected key scrolled into view.
 */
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
    // With no matches only the message is shown and no list is composed.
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
        // indexOf gives -1 when selected is not in the list, for example "", and the coercion
        // turns that into 0, so the list scrolls to the top.
        val index = matches.indexOf(selected).coerceAtLeast(0)
        // Scrolls only when the target row is off screen, so clicking a visible row does not move
        // the list.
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
                    // Content is drawn first so the thumb paints over the rows.
                    drawContent()
                    // Barra de desplazamiento dibujada sobre la lista.
                    val rowPx = rowHeight.toPx()
                    val total = rowPx * matches.size
                    // No thumb when all rows fit. Example: 20 rows of 38dp give 760dp against a
                    // 304dp viewport, so a thumb is drawn.
                    if (total > size.height) {
                        // The thumb is as tall as the visible fraction of the list: 304 × 304 /
                        // 760 = 121.6dp.
                        val thumbHeight = size.height * size.height / total
                        // Scroll position in pixels, computed from the fixed row height plus the
                        // offset within the first visible row; this works only because every row
                        // is exactly rowHeight tall.
                        val scrolled = scroll.firstVisibleItemIndex * rowPx + scroll.firstVisibleItemScrollOffset
                        // Example: first visible index 5 with offset 0 is 190dp, giving a top of
                        // 190 / 760 × 304 = 76dp; at index 12 the top is 182.4dp and the thumb's
                        // bottom meets the viewport bottom.
                        val top = scrolled / total * size.height
                        val width = 4.dp.toPx()
                        // A 4dp-wide rectangle flush with the right edge.
                        drawRect(
                            color = thumb,
                            topLeft = Offset(size.width - width, top),
                            size = Size(width, thumbHeight),
                        )
                    }
                },
        state = scroll,
    ) {
        // Each row is fixed to rowHeight so the thumb math above stays exact. It is selectable
        // within the selectableGroup, and the selected row is shown in semibold.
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

/**
 * Accessors that read or write .value on the given MutableState; request and select reach state
 * only through these accessors and a few others used alongside them.
 */
private fun setLanguage(language: MutableState<String>, value: String) { language.value = value }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getStatus(status: MutableState<String?>): String? = status.value
internal fun setStatus(status: MutableState<String?>, value: String?) { status.value = value }
private fun getError(error: MutableState<String?>): String? = error.value
private fun setError(error: MutableState<String?>, value: String?) { error.value = value }
private fun getConfirmReset(confirmReset: MutableState<Boolean>): Boolean = confirmReset.value
internal fun setConfirmReset(confirmReset: MutableState<Boolean>, value: Boolean) { confirmReset.value = value }
private fun getTranslationResult(translationResult: MutableState<String?>): String? = translationResult.value
private fun setTranslationResult(translationResult: MutableState<String?>, value: String?) { translationResult.value = value }
private fun getTransferMessage(transferMessage: MutableState<String?>): String? = transferMessage.value
private fun setTransferMessage(transferMessage: MutableState<String?>, value: String?) { transferMessage.value = value }
/**
 * Opens entry name: clears the pasted result and the transfer message, sets the key, leaves create
 * mode, switches to "de" when the current language is not available, and fills one draft per
 * available language from its catalog. Example: available [de, fr], de has name = "Hallo", fr
 * lacks it, so drafts become {de: "Hallo", fr: ""}.
 */
private fun select(translationResult: MutableState<String?>,transferMessage: MutableState<String?>,key: MutableState<String>,creating: MutableState<Boolean>,language: MutableState<String>,drafts: MutableState<Map<String, String>>,name: String,data: MorgaTranslationSnapshot) { setTranslationResult(translationResult, ""); setTransferMessage(transferMessage, null); setKey(key, name); setCreating(creating, false); val available = availableLanguages(data).map { it.code }; if (getLanguage(language) !in available) setLanguage(language, "de"); setDrafts(drafts, available.associateWith { language -> data.catalogs[language]?.get(name).orEmpty() }) }
/**
 * Raises busy and clears status and error, then runs action. Cancellation is rethrown. Any other
 * exception becomes a message key: MorgaAdminFailure codes map to invalid, placeholders, conflict
 * or forbidden, CloudSignInRequired maps to session expired, and everything else maps to request
 * failed. busy is cleared in finally, even on cancellation.
 */
internal suspend fun request(busy: MutableState<Boolean>,status: MutableState<String?>,error: MutableState<String?>,action: suspend () -> Unit) { setBusy(busy, true); setStatus(status, null); setError(error, null); try { action() } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { setError(error, when ((failure as? MorgaAdminFailure)?.code) { "translation_value_invalid", "translation_key_invalid" -> "admin.translation.invalid"; "translation_placeholders" -> "admin.translation.placeholders"; "translation_conflict" -> "admin.translation.conflict"; "admin_required" -> "admin.forbidden"; else -> if (failure is CloudSignInRequired) "webdb.session_expired" else "status.request_failed" }) } finally { setBusy(busy, false) } }
// Keeps the current key if the German catalog still has it, otherwise selects its smallest key.
internal suspend fun reload(controller: MorgaCloudController,actorId: String,snapshot: MutableState<MorgaTranslationSnapshot?>,key: MutableState<String>,translationResult: MutableState<String?>,transferMessage: MutableState<String?>,creating: MutableState<Boolean>,language: MutableState<String>,drafts: MutableState<Map<String, String>>,busy: MutableState<Boolean>,status: MutableState<String?>,error: MutableState<String?>) = request(busy, status, error) { val data = controller.adminTranslations(actorId); setSnapshot(snapshot, data); val first = data.catalogs["de"].orEmpty().keys.minOrNull().orEmpty(); select(translationResult, transferMessage, key, creating, language, drafts, getKey(key).takeIf { it in data.catalogs["de"].orEmpty() } ?: first, data) }

/**
 * Edits one key across all languages of a snapshot handed in by the caller, and writes through
 * controller.updateTranslation with that caller's actorId. All buttons run inside request, so
 * busy, status and error follow each call.
 */
@Composable
fun AdminTranslationSettings(
    snapshot: MorgaTranslationSnapshot,
    controller: MorgaCloudController,
    actorId: String,
    padding: PaddingValues,
) {
    // Keyed on the snapshot parameter, so a new snapshot from the caller replaces the local copy;
    // saves write the returned snapshot here.
    val snapshotState = remember(snapshot) { mutableStateOf(snapshot) }
    // These fields use rememberSaveable and survive recreation.
    val queryState = rememberSaveable { mutableStateOf("") }
    val keyState = rememberSaveable { mutableStateOf("") }
    // Drafts use plain remember, so unlike the fields around them they are not restored after
    // recreation.
    val draftsState = remember { mutableStateOf(emptyMap<String, String>()) }
    val translationResultState = rememberSaveable { mutableStateOf("") }
    val transferMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    val creatingState = rememberSaveable { mutableStateOf(false) }
    // Null until a language is chosen; the shown language falls back to the first listed one.
    val languageState = rememberSaveable { mutableStateOf<String?>(null) }
    val statusState = rememberSaveable { mutableStateOf<String?>(null) }
    val busyState = rememberSaveable { mutableStateOf(false) }
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmResetState = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    val current = readSnapshot(snapshotState)
    val languages = current.languages
    // getValue throws when a code is missing, so catalogs must contain "de" and every listed
    // language code.
    val german = current.catalogs.getValue("de")
    // Union of German keys and every language's keys; the sorted set removes duplicates and orders
    // them.
    val keys = (german.keys + languages.flatMap { current.catalogs.getValue(it.code).keys }).toSortedSet().toList()
    // A key matches when the trimmed query, ignoring case, occurs in the key itself or in that
    // key's value in any language.
    val filtered = keys.filter { key ->
        val source = readQuery(queryState).trim()
        source.isEmpty() || key.contains(source, ignoreCase = true) ||
            languages.any { language ->
                current.catalogs.getValue(language.code)[key].orEmpty().contains(source, ignoreCase = true)
            }
    }
    val selectedKey = readKey(keyState)
    // Saved value of the selected key in each language, or "" when a language lacks it.
    val original = languages.associate { language ->
        language.code to current.catalogs.getValue(language.code)[selectedKey].orEmpty()
    }
    // A language missing from drafts counts as changed, since null never equals the stored string;
    // select fills every available language, which avoids this right after a selection.
    val hasChanges = original.any { (code, value) -> readDrafts(draftsState)[code] != value }
    // Creating requires a non-blank, unused key of 1 to 180 letters, digits, underscores, dots,
    // colons or hyphens. Example: "menu.open" passes; "menu open" fails on the space.
    val canCreate = (isCreating(creatingState) || hasChanges) &&
        selectedKey.isNotBlank() &&
        selectedKey !in keys &&
        selectedKey.matches(Regex("""^[A-Za-z0-9_.:-]{1,180}$"""))
    // Every language except German; used for the prompt, the example text and parsing the pasted
    // result.
    val targets = languages.filter { it.code != "de" }
    // Applies the named fields that selectTranslationEntry returns, casting each value to its
    // state's type; names not listed here are ignored.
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
    // With reset false the filtered drafts are sent; with reset true null values are sent, and the
    // status reports a reset.
    suspend fun save(reset: Boolean) {
        // Nothing is sent when no snapshot is held.
        val latest = readSnapshot(snapshotState) ?: return
        // Revision and key are taken before the request starts.
        val revision = latest.revision
        val entryKey = readKey(keyState)
        request(busyState, statusState, errorState) {
            // Without languages every draft is sent. Otherwise only non-blank drafts that differ
            // from the saved value are sent. Example: original {de: "Hallo", fr: "Bonjour"} and
            // drafts {de: "Hallo", fr: "Salut", es: ""} send {fr: "Salut"}.
            val values = if (readSnapshot(snapshotState)?.languages.isNullOrEmpty()) {
                readDrafts(draftsState)
            } else {
                readDrafts(draftsState).filterKeys { language ->
                    readDrafts(draftsState)[language].orEmpty().isNotBlank() &&
                        readDrafts(draftsState)[language].orEmpty() != original[language].orEmpty()
                }
            }
            val updated = controller.updateTranslation(actorId, revision, entryKey, values.takeUnless { reset })
            // Stores the returned snapshot before reselecting, so select reads the new catalogs.
            writeSnapshot(snapshotState, updated)
            // Keeps the saved key when the German catalog still has it, else the smallest German
            // key, else "".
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
        // At most 40 matches are rendered as buttons; the hint below appears when more remain.
        filtered.take(40).forEach { key ->
            TextButton({ readSnapshot(snapshotState)?.let { select(key, it) } }, Modifier.fillMaxWidth()) {
                Text(key, Modifier.fillMaxWidth(), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (filtered.size > 40) Text(tr("admin.translation.filter"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Input is cut to 180 characters, the same upper bound as the creation regex.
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
            // Copies a prompt built from the key, the German text and the target languages. An
            // IllegalStateException from the clipboard becomes the copy-failed message. The button
            // is enabled only when the key and the German text are both non-blank.
            TextButton({
                writeTransferMessage(
                    transferMessageState,
                    try {
                        clipboard.setText(AnnotatedString(adminTranslationPrompt(readKey(keyState), original.getValue("de"), targets)))
                        "admin.translation.prompt_copied"
                    } catch (e: IllegalStateException) {
                        "admin.translation.prompt_copy_failed"
                    },
                )
            }, enabled = readKey(keyState).isNotBlank() && original.getValue("de").isNotBlank()) { Text(tr("admin.translation.copy_prompt")) }
        }
        // Editing the pasted result clears the transfer message; the field shows an error while
        // the result is not usable for this key and German text.
        OutlinedTextField(readTranslationResult(translationResultState), { writeTranslationResult(translationResultState, it); writeTransferMessage(transferMessageState, null) }, label = { Text(tr("admin.translation.result")) }, placeholder = { Text(adminTranslationExample(targets)) }, isError = !adminTranslationResultIsUsable(readTranslationResult(translationResultState), readKey(keyState), original.getValue("de")), modifier = Modifier.fillMaxWidth(), minLines = 7)
        Button({
            // Parsing checks the pasted text against the German source and the target codes; null
            // means unusable.
            val parsed = parseAdminTranslationResult(readTranslationResult(translationResultState), original.getValue("de"), targets.map { it.code }.toSet())
            if (parsed == null) {
                writeTransferMessage(transferMessageState, "admin.translation.result_invalid")
            } else {
                // Parsed values override existing drafts per language; languages not in the result
                // keep their drafts.
                writeDrafts(draftsState, readDrafts(draftsState) + parsed)
                // Switches to the first target language when the shown one got no parsed value;
                // this assumes at least one non-German language.
                if (readLanguage(languageState) !in parsed) writeLanguage(languageState, targets.first().code)
                writeTranslationResult(translationResultState, "")
                writeTransferMessage(transferMessageState, "admin.translation.result_applied")
            }
        }, Modifier.fillMaxWidth()) { Text(tr("admin.translation.apply_result")) }
        // Message keys are translated only at display time.
        readTransferMessage(transferMessageState)?.let { Text(it.tr(), color = MaterialTheme.colorScheme.primary) }
        // An unset or unlisted code falls back to the first language, which requires a non-empty
        // language list.
        val language = languages.firstOrNull { it.code == readLanguage(languageState) } ?: languages.first()
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            languages.forEach { FilterChip(it.code == language.code, { writeLanguage(languageState, it.code) }, { Text(it.code.uppercase()) }) }
        }
        Text(language.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Read-only German source text for the selected key; its change callback does nothing.
        OutlinedTextField(german[selectedKey].orEmpty(), {}, label = { Text(tr("admin.translation.source")) }, enabled = false, modifier = Modifier.fillMaxWidth(), minLines = 2)
        // Writes under the code of the language shown, which falls back to the first language
        // when the stored code is unset or no longer listed.
        OutlinedTextField(readDrafts(draftsState)[language.code].orEmpty(), { writeDrafts(draftsState, readDrafts(draftsState) + (language.code to it)) }, label = { Text(tr("admin.translation.localized")) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        // Languages with no or blank drafts; any such language switches the save label to its
        // save-empty variant.
        val missingTranslations = languages.count { readDrafts(draftsState)[it.code].isNullOrBlank() }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Save is enabled when not busy and there are changes or a valid new key.
            TextButton({ scope.launch { save(false) } }, enabled = !readBusy(busyState) && (hasChanges || canCreate)) { Text(tr(if (missingTranslations > 0) "admin.translation.save_empty" else "admin.translation.save")) }
            // Discard reselects the current key, which reloads its drafts from the snapshot; in
            // create mode it selects the first key instead.
            TextButton({ readSnapshot(snapshotState)?.let { select(if (isCreating(creatingState)) keys.firstOrNull().orEmpty() else readKey(keyState), it) } }, enabled = !readBusy(busyState)) { Text(tr("admin.translation.discard")) }
            // Reset is offered only for existing entries, not in create mode.
            if (!isCreating(creatingState)) {
                TextButton({ writeConfirmReset(confirmResetState, true) }, enabled = !readBusy(busyState)) { Text(tr("admin.translation.reset")) }
            }
        }
    }
    // Confirming closes the dialog before launching the reset save; dismissing or cancelling only
    // closes it.
    if (readConfirmReset(confirmResetState)) AlertDialog(
        { writeConfirmReset(confirmResetState, false) },
        confirmButton = {
            TextButton({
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

// Confirm button of the reset dialog; the action itself runs in runTranslationAction.
@Composable
private fun TranslationActionButton(
    controller: MorgaCloudController,
    actorId: String,
    language: MutableState<String>,
    drafts: MutableState<Map<String, String>>,
    original: Map<String, String>,
    snapshot: MutableState<Map<String, String>?>,
    transferMessage: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    key: MutableState<String>,
    confirmReset: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    translationResult: MutableState<Pair<Int, Int>?>,
    error: MutableState<String?>,
) {
    // The click hands the scope and every passed state to runTranslationAction unchanged; the
    // button keeps no state of its own.
    TextButton(
        onClick = {
            runTranslationAction(
                scope, confirmReset, snapshot, key, controller, actorId, drafts, original, translationResult,
                transferMessage, creating, language, status, busy, error,
            )
        },
    ) {
        Text("Bestätigen")
    }
}

@Composable
private fun CancelResetButton(confirmReset: MutableState<Boolean>) {
    // Only closes the reset confirmation; no other state changes.
    TextButton(onClick = { setConfirmReset(confirmReset, false) }) {
        Text("Abbrechen")
    }
}

// Draws a thin scrollbar thumb on the right edge once the rows no longer fit.
private fun ContentDrawScope.drawScrollThumb(matches: List<String>, rowHeight: Dp, scroll: LazyListState, thumbColor: Color) {
    drawContent()
    val totalHeight = rowHeight.toPx() * matches.size
    if (totalHeight > size.height) {
        // The thumb is as tall as the visible fraction but never shorter than 16dp, so it stays
        // visible in long lists.
        val thumbHeight = (size.height * size.height / totalHeight).coerceAtLeast(16.dp.toPx())
        val scrolled = scroll.firstVisibleItemIndex * rowHeight.toPx() + scroll.firstVisibleItemScrollOffset
        // The thumb moves over the height left after its own size, by the scrolled fraction of the
        // scrollable distance, clamped to 0..1. Example: 760px total, 304px viewport, 121.6px
        // thumb, 228px scrolled gives 228 / 456 = 0.5, so offset 91.2px.
        val travel = size.height - thumbHeight
        val offset = travel * (scrolled / (totalHeight - size.height)).coerceIn(0f, 1f)
        // A 3dp-wide rounded thumb starting 5dp from the right edge, leaving a 2dp gap.
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(size.width - 5.dp.toPx(), offset),
            size = Size(3.dp.toPx(), thumbHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}

/**
 * Rows are keyed by the key string itself, so matches must not contain duplicates, since lazy
 * lists reject repeated keys. Each row has a fixed height, is clickable only when enabled, and
 * shows the selected key in bold.
 */
private fun LazyListScope.translationItems(
    matches: List<String>,
    selectedTranslationKey: String,
    rowHeight: Dp,
    enabled: Boolean,
    onKeyChange: (String) -> Unit,
) = items(matches, key = { it }) { item ->
    Text(
        text = item,
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .clickable(enabled = enabled) { onKeyChange(item) },
        fontWeight = if (item == selectedTranslationKey) FontWeight.Bold else FontWeight.Normal,
    )
}
