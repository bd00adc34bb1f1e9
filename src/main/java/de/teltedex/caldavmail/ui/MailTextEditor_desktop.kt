/*
 * Shows a rich mail body editor in a WebView2 page on the desktop, and falls back to the plain
 * text editor when the runtime is missing or setup fails. The page is built from bundled editor
 * assets and served through a local resource server. A JavaScript bridge sends text and HTML edits
 * back to onChange. A launched effect polls until the page exposes the editor and its bridge, then
 * loads the current body. Only after that load are edits forwarded and the snapshot reader
 * installed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import li.songe.compose.webview2.WebView
import li.songe.compose.webview2.WebView2Runtime
import li.songe.compose.webview2.WebViewClient
import li.songe.compose.webview2.WebViewLifecycle
import li.songe.compose.webview2.WebViewSettings
import li.songe.compose.webview2.rememberWebViewBindings
import li.songe.compose.webview2.rememberWebViewState
import java.net.URI
import java.util.concurrent.CancellationException

@Composable
internal fun MailTextEditor(
    body: MailEditorBody,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier,
    startBeforePrefill: Boolean,
    fitToContainer: Boolean,
    snapshot: MailEditorSnapshot?,
) {
    // Any exception while probing the runtime counts as unavailable, so the plain editor is used
    // instead.
    val webViewAvailable = remember { runCatching { WebView2Runtime.getAvailableVersion() != null }.getOrDefault(false) }
    if (!webViewAvailable) {
        PlainMailTextEditor(body.text, placeholder, enabled, onChange, modifier, startBeforePrefill)
        return
    }
    val language = LocalMorgaI18n.current.language.code
    // rememberUpdatedState lets the long-lived bridge callback and the effects read the latest
    // body, enabled flag and callback without restarting.
    val currentBody by androidx.compose.runtime.rememberUpdatedState(body)
    val currentEnabled by androidx.compose.runtime.rememberUpdatedState(enabled)
    val currentOnChange by androidx.compose.runtime.rememberUpdatedState(onChange)
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val assets = remember {
        // Each asset is read once from the classpath under /notes-editor, and a missing resource
        // makes checkNotNull throw during first composition.
        notesEditorAssetNames.associateWith { name ->
            checkNotNull(MailDesktopBridge::class.java.getResourceAsStream("/notes-editor/$name")).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }
    // key drops all remembered state below it, so a change of language or placeholder builds a new
    // document URL, WebView state and bridge.
    key(language, placeholder) {
        // The URL is remembered inside the key, so later changes to fitToContainer do not rebuild
        // the page.
        val documentUrl = remember {
            DesktopRenderResourceServer.documentUrl(notesEditorHtml(
                null,
                language = language,
                assets = assets,
                mailPlaceholder = placeholder,
                fitToContainer = fitToContainer,
            ))
        }
        val webViewState = rememberWebViewState(documentUrl)
        var bridgeActive by remember { mutableStateOf(true) }
        var jsReady by remember { mutableStateOf(false) }
        var initializationFailed by remember { mutableStateOf(false) }
        // While the editor is usable, the snapshot can flush and read its pending change.
        DisposableEffect(snapshot, jsReady, initializationFailed, webViewState.error) {
            if (snapshot != null && jsReady && !initializationFailed && webViewState.error == null) {
                // read flushes pending edits in the page and decodes the pending change, returning
                // the last body passed in when decoding gives null. withTimeout throws if the page
                // takes longer than 2000 ms.
                snapshot.read = {
                    val result = withTimeout(2_000) {
                        webViewState.evaluateJavaScript("(() => { window.morgaRich.flushChanges(); return window.morgaPendingMailChange ?? null; })()")
                    }
                    decodeMailEditorSnapshot(result) ?: currentBody
                }
            }
            onDispose {
                // read is cleared whenever the keys change or the effect leaves, so callers never
                // reach a page that is not ready or has failed.
                snapshot?.read = null
            }
        }
        // bridgeActive turns false when this keyed subtree leaves composition, so bridge callbacks
        // still queued on scope are dropped.
        DisposableEffect(Unit) { onDispose { bridgeActive = false } }
        val chromeBindings = rememberWebViewBindings(scope) {
            // The bridge is registered with the origin of the document URL, made of its scheme and
            // authority.
            val origin = URI(documentUrl).let { "${it.scheme}://${it.authority}" }
            allowOrigin(origin)
            addJavascriptInterface(
                MailDesktopBridge { text, html ->
                    scope.launch { if (bridgeActive && jsReady) currentOnChange(MailEditorBody(text, html)) }
                },
                "NotesBridge",
            )
        }
        val chromeSettings = remember {
            WebViewSettings(
                userDataDirectory = webView2ProfileDirectory(),
                isJavaScriptEnabled = true,
                webContentsDebuggingEnabled = false,
                isWebMessageEnabled = true,
                areDefaultContextMenusEnabled = false,
            )
        }
        // The effect restarts on every lifecycle, loading or URL change, and resets jsReady first
        // so edits are blocked while the page is replaced.
        LaunchedEffect(webViewState.lifecycle, webViewState.isLoading, webViewState.url) {
            jsReady = false
            try {
                if (webViewState.lifecycle == WebViewLifecycle.Active && !webViewState.isLoading && webViewState.url == documentUrl) {
                    var initialized = false
                    // Ten checks 200 ms apart give the page about two seconds to expose the editor
                    // before setup counts as failed.
                    for (attempt in 0 until 10) {
                        // Retry until the new document has the editor and its bridge
                        // instead of mistaking a reachable URL for a functional editor.
                        val bridgeReady = webViewState.evaluateJavaScript(
                            "Boolean(window.morgaRich && typeof window.NotesBridge?.changed === 'function')",
                        )
                        if (bridgeReady == "true") {
                            initialized = true
                            break
                        }
                        delay(200)
                    }
                    if (!initialized) {
                        initializationFailed = true
                        return@LaunchedEffect
                    }
                    val load = mailEditorLoad(currentBody, currentEnabled, startBeforePrefill)
                    // The load script is wrapped so it returns true only when it runs without
                    // throwing. Any other result marks setup as failed.
                    val result = webViewState.evaluateJavaScript("(() => { $load return true; })()")
                    jsReady = result == "true"
                    initializationFailed = !jsReady
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a restart of the effect is not recorded as a
                // failed setup.
                throw cancelled
            } catch (_: Exception) {
                initializationFailed = true
            }
        }
        // Sends the enabled flag again whenever it changes after load, because the initial load
        // only carried its value at that moment.
        LaunchedEffect(jsReady, enabled) {
            if (jsReady) {
                webViewState.evaluateJavaScript("window.morgaRich?.setEnabled($enabled);")
            }
        }
        // The client gets a check that matches a request only when its URL equals the document
        // URL.
        val navigationClient = remember { WebViewClient({ request -> request.url == documentUrl }) }
        // The plain fallback receives only body.text.
        if (initializationFailed || webViewState.error != null) {
            PlainMailTextEditor(body.text, placeholder, enabled, onChange, modifier, startBeforePrefill)
        } else {
            Box(modifier = modifier) {
                WebView(
                    state = webViewState,
                    modifier = Modifier.fillMaxSize(),
                    settings = chromeSettings,
                    bindings = chromeBindings,
                    client = navigationClient,
                )
                // The spinner stays over the view until the load script has reported success.
                if (!jsReady) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
