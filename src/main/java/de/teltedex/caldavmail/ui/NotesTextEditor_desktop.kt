/*
 * Hosts a rich-text notes editor in an embedded WebView2 page and formats note timestamps.
 * NotesTextEditor builds an HTML shell from bundled assets and serves it through a local URL. It
 * then polls until the page script and the NotesBridge object exist, and pushes the note's
 * elements either as a load script or as an enabled toggle. Edits, image-insert requests, edit
 * requests and link clicks come back through the bridge. Each callback re-checks the activity
 * flag, the note id and the enabled state before it acts. While the page state lives, the
 * clipboard source gets export and snapshot callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import li.songe.compose.webview2.WebView2Runtime
import li.songe.compose.webview2.WebViewClient
import li.songe.compose.webview2.WebViewLifecycle
import li.songe.compose.webview2.WebViewSettings
import li.songe.compose.webview2.rememberWebViewBindings
import li.songe.compose.webview2.rememberWebViewState
import li.songe.compose.webview2.WebView
import java.io.BufferedReader
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the time in the system default zone as a weekday abbreviation, the date and the time.
 * For the tag "de" it uses a day-first date, a 24-hour clock and a trailing 'Uhr'. Any other tag,
 * including "de-AT", gets a month-first date with a 12-hour clock and an AM/PM marker.
 */
fun notesTimestamp(epochMillis: Long, language: String): String {
    val value = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
    val locale = Locale.forLanguageTag(language)
    // Some locales end the abbreviation with a period, so it is stripped here and added back only
    // for German, which leaves at most one period.
    val day = value.format(DateTimeFormatter.ofPattern("EEE", locale)).removeSuffix(".")
    val german = language == "de"
    val pattern = if (german) "dd.MM.uuuu, H:mm 'Uhr'" else "MM/dd/uuuu, h:mm a"
    return "$day${if (german) "." else ""}, ${value.format(DateTimeFormatter.ofPattern(pattern, locale))}"
}

/**
 * Passing onEditRequest turns on reader mode. In reader mode, edits reported by the page are
 * dropped and the page is never made writable.
 */
@Composable
fun NotesTextEditor(
    note: NoteDocument,
    enabled: Boolean,
    onChange: (List<NoteElement>) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    onEditRequest: (() -> Unit)? = null,
    clipboardSource: NotesClipboardSource? = null,
    indents: NotesIndents? = NotesIndents(),
    @Suppress("UNUSED_PARAMETER") onReaderSwipe: ((Int) -> Unit)? = null
) {
    // Bridge callbacks and effects outlive recompositions, so they read these holders to see the
    // latest note, callbacks and enabled flag without being recreated.
    val currentNote by rememberUpdatedState(note)
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnEditRequest by rememberUpdatedState(onEditRequest)
    val currentEnabled by rememberUpdatedState(enabled)
    val uriHandler = LocalUriHandler.current
    val language = LocalMorgaI18n.current.language.code
    val emptyClipboardError = tr("notes.clipboard_image_empty")
    val readerMode = onEditRequest != null
    val writable = enabled && !readerMode
    val scope = rememberCoroutineScope()
    // Checked once per composition. Any exception from the runtime query counts as unavailable,
    // and the editor then shows only a message.
    val available = remember { runCatching { WebView2Runtime.getAvailableVersion() != null }.getOrDefault(false) }
    if (!available) {
        Text(tr("notes.editor_unavailable"))
        return
    }
    // Every asset is read from the classpath once, and checkNotNull throws if any of them is
    // missing.
    val assets = remember {
        notesEditorAssetNames.associateWith { name ->
            checkNotNull(NotesDesktopBridge::class.java.getResourceAsStream("/notes-editor/$name"))
                .bufferedReader().use(BufferedReader::readText)
        }
    }
    // A change to the note id, language, reader mode or indents drops all state below this point,
    // so a new page, bridge and set of readiness flags are built.
    key(note.id, language, readerMode, indents) {
        // Holds the element list the page is known to show. It is null until the first successful
        // load, and it decides both whether to reload and whether export is allowed.
        var loaded by remember { mutableStateOf<List<NoteElement>?>(null) }
        val noteId = note.id
        // Set to false on dispose so that coroutines already launched from bridge callbacks skip
        // their work once this key block has left.
        val isActive = remember { mutableStateOf(true) }
        DisposableEffect(Unit) { onDispose { isActive.value = false } }
        // Blocks overlapping image requests: while one is running, another is dropped rather than
        // queued.
        var imageRequestBusy by remember { mutableStateOf(false) }
        // The page is built from an empty shell document; the real content is loaded by script.
        val html = remember {
            notesEditorHtml(
                NoteDocument(
                    id = "editor",
                    type = "notes.page",
                    parent = "editor",
                    title = "Editor",
                ),
                language,
                assets,
                startReadOnly = false,
                reader = readerMode,
                indents = indents ?: NotesIndents(),
            )
        }
        // The same URL also feeds the allowed origin, the navigation filter and the readiness
        // check.
        val url = remember { DesktopRenderResourceServer.documentUrl(html) }
        val state = rememberWebViewState(url)
        var editorReady by remember { mutableStateOf(false) }
        var renderFailed by remember { mutableStateOf(false) }
        DisposableEffect(state, clipboardSource) {
            clipboardSource?.exportHtml = { _ ->
                if (!editorReady || loaded != currentNote.elements) {
                    error("The editor is not ready.")
                }
                state.evaluateJavaScript(
                    "(() => { const exported = window.morgaRich?.exportHtml?.();" +
                        " return exported?.html ?? null; })()",
                )
            }
            if (!readerMode) {
                clipboardSource?.snapshotElements = {
                    if (!isActive.value || !editorReady || currentNote.id != noteId) {
                        error("The editor is not ready.")
                    }
                    // Lets the editor report pending edits through the bridge before the snapshot is taken.
                    state.evaluateJavaScript("(() => { window.morgaRich?.flush?.(); return true; })()")
                    loaded ?: currentNote.elements
                }
            }
            // Both callbacks are cleared so that the clipboard source cannot reach into a disposed
            // page.
            onDispose {
                clipboardSource?.exportHtml = null
                clipboardSource?.snapshotElements = null
            }
        }
        val bridges = rememberWebViewBindings(scope) {
            // Only the scheme and authority of the editor URL are allowed as an origin.
            allowOrigin(arrayOf("${URI(url).scheme}://${URI(url).authority}"))
            addJavascriptInterface(
                NotesDesktopBridge(
                    { id, payload ->
                        scope.launch {
                            if (readerMode || id != noteId || !isActive.value) return@launch
                            val current = currentNote
                            if (current.id == noteId) {
                                runCatching {
                                    // loaded is set before onChange. The load effect then finds
                                    // note.elements equal to loaded and does not push the page's
                                    // own edit back into it.
                                    val elements = notesEditorChange(current, id, payload)
                                    loaded = elements
                                    currentOnChange(elements)
                                }.onFailure { currentOnError(it.message ?: it.toString()) }
                            }
                        }
                    },
                    { source, index ->
                        if (!readerMode) scope.launch {
                            // A non-numeric index ends the request quietly.
                            val position = index.toIntOrNull() ?: return@launch
                            if (imageRequestBusy || !isActive.value || !currentEnabled ||
                                currentNote.id != noteId
                            ) return@launch
                            imageRequestBusy = true
                            try {
                                // A null result is raised with the empty-clipboard message, and
                                // the catch below reports it through onError.
                                val image = notesImageToInsert(source, emptyClipboardError) ?: error(emptyClipboardError)
                                // Rechecked because the image lookup may suspend while the note,
                                // the enabled state or the page's lifetime changes.
                                if (!isActive.value || !currentEnabled || currentNote.id != noteId) return@launch
                                // Backslashes are escaped before quotes. Doing it the other way
                                // would double the backslashes that quote escaping adds. For
                                // example, a'b becomes a\'b inside the single-quoted JS literal.
                                val quoted = image.replace("\\", "\\\\").replace("'", "\\'")
                                state.evaluateJavaScript("window.morgaRich?.insertImage?.($position, '$quoted');")
                            } catch (failure: CancellationException) {
                                // Cancellation is rethrown so that the coroutine ends instead of
                                // being reported as an editor error.
                                throw failure
                            } catch (failure: Exception) {
                                currentOnError(failure.message ?: failure.toString())
                            } finally {
                                // Runs on the early return as well, so the busy flag never stays
                                // set.
                                imageRequestBusy = false
                            }
                        }
                    },
                    {
                        scope.launch {
                            if (!isActive.value || !currentEnabled || currentNote.id != noteId) return@launch
                            currentOnEditRequest?.invoke()
                        }
                    },
                    { link ->
                        scope.launch {
                            // In reader mode links open whatever the enabled flag is; in edit mode
                            // they open only while enabled.
                            if (!isActive.value || currentNote.id != noteId || (!readerMode && !currentEnabled)) {
                                return@launch
                            }
                            runCatching { uriHandler.openUri(link) }
                                .onFailure { currentOnError(it.message ?: it.toString()) }
                        }
                    },
                ),
                "NotesBridge",
            )
        }
        val options = remember {
            WebViewSettings(webView2ProfileDirectory(), false, null, null, true, 0.0, false, false, true, false)
        }
        // The predicate matches only the editor's own document URL.
        val navigationClient = remember { WebViewClient({ it.url == url }) }
        // Polls until the editor script and its bridge are available in the page.
        LaunchedEffect(state.lifecycle, state.isLoading, state.url) {
            // Each lifecycle, loading or URL change resets readiness and loaded, so a reloaded
            // page gets a full element load again.
            editorReady = false
            loaded = null
            try {
                if (state.lifecycle != WebViewLifecycle.Active || state.isLoading || state.url != url) return@LaunchedEffect
                // The check runs at most 10 times, 200 ms apart, which is about two seconds before
                // the render is marked failed.
                repeat(10) {
                    val ready = state.evaluateJavaScript(
                        "Boolean(window.morgaRich && typeof window.NotesBridge?.changed === 'function')",
                    )
                    // The script result comes back as text, so only the string "true" counts as
                    // ready.
                    if (ready == "true") {
                        renderFailed = false
                        editorReady = true
                        return@LaunchedEffect
                    }
                    delay(200)
                }
                renderFailed = true
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                renderFailed = true
            }
        }
        LaunchedEffect(editorReady, note.elements, writable) {
            if (!editorReady) return@LaunchedEffect
            try {
                val elementsChanged = note.elements != loaded
                // Elements are pushed only when they differ and the page is in reader mode,
                // writable, or still empty. For example, a disabled edit page with content already
                // loaded only gets setEnabled(false) when the note changes.
                val shouldLoadElements = elementsChanged && (
                    readerMode || writable || loaded == null
                )
                val script = if (shouldLoadElements) {
                    notesEditorLoad(note, writable)
                } else {
                    "window.morgaRich.setEnabled($writable);"
                }
                // Wrapping the script in a function that returns true means any result other than
                // "true" marks the render as failed.
                val completed = state.evaluateJavaScript("(() => { $script return true; })()")
                if (completed != "true") {
                    renderFailed = true
                    return@LaunchedEffect
                }
                // loaded advances only after a successful load, so a failed load is retried on the
                // next trigger.
                if (shouldLoadElements) loaded = note.elements
                renderFailed = false
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                renderFailed = true
            }
        }
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            WebView(
                state,
                Modifier.fillMaxSize(),
                options,
                bindings = bridges,
                client = navigationClient,
            )
            // The error text takes priority over the progress spinner, and both are drawn over the
            // WebView.
            if (renderFailed || state.error != null) {
                Text(tr("notes.editor_load_failed"), Modifier.align(Alignment.Center))
            } else if (!editorReady) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * On desktop this returns a plain Modifier and adds no grip behaviour.
 */
@Composable
fun workspaceDrawerGripModifier(): Modifier = Modifier
