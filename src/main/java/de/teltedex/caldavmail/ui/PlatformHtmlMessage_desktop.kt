/*
 * Renders prepared e-mail HTML on the desktop, either in an embedded WebView2 control (when
 * os.name is Windows and a runtime version is found) or in a Swing JEditorPane otherwise. Raw HTML
 * goes through prepareDesktopEmailDocument, which scales fonts, applies safeEmailHtmlDocument,
 * removes tiny GIF images, adds a layout style and points image prefixes at the local resource
 * server. The result is cached under a key of html, image permission and text scale. The WebView2
 * path loads the document through a leased URL, patches images in place when only images changed,
 * reloads once when a content check fails and switches to the Swing path when the check fails
 * again; the Swing path rewrites the HTML into forms its parser accepts, with stepwise simpler
 * fallbacks, and sizes its panel from the editor's preferred height.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.WindowsStorageEnvironment
import de.teltedex.caldavmail.domain.defaultDiagnosticService

import java.awt.Color
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Image
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringReader
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

import javax.imageio.ImageIO
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.HyperlinkEvent

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import li.songe.compose.webview2.WebView
import li.songe.compose.webview2.WebView2Runtime
import li.songe.compose.webview2.WebViewClient
import li.songe.compose.webview2.WebViewColorScheme
import li.songe.compose.webview2.WebViewLifecycle
import li.songe.compose.webview2.WebViewNewWindowAction
import li.songe.compose.webview2.WebViewSettings
import li.songe.compose.webview2.WebViewState
import li.songe.compose.webview2.rememberWebViewState

/**
 * Returns true only when every image token under the render-resource prefix is already known to
 * WindowsStorageEnvironment.hasRenderImage; html with no such token yields true, since all over an
 * empty sequence is true. The character class limits a token to letters, digits, dot, underscore
 * and hyphen, so the capture stops at any other character.
 */
internal fun platformHtmlResourcesAvailable(html: String): Boolean =
    Regex("https://mail\\.invalid/_morga_image/([A-Za-z0-9._-]+)").findAll(html).all { match ->
        WindowsStorageEnvironment.hasRenderImage(match.groupValues[1])
    }

/**
 * Warms the preparation cache off the main thread; the returned string is discarded here because
 * prepareDesktopEmailDocument stores it in DesktopPreparedDocuments, where PlatformHtmlMessage
 * later finds it.
 */
internal suspend fun preparePlatformHtmlMessage(html: String, allowExternalImages: Boolean, textScalePercent: Int) {
    withContext(Dispatchers.Default) { prepareDesktopEmailDocument(html, allowExternalImages, textScalePercent) }
}

@Composable
internal fun PlatformReaderHeader(header: PlatformHtmlMessageHeader, onAction: (String) -> Unit, modifier: Modifier) {
    // The desktop reader draws no separate header: header and onAction are ignored and a 1 dp
    // spacer fills the slot.
    Spacer(modifier.height(1.dp))
}

@Composable
internal fun PlatformHtmlMessage(
    html: String,
    allowExternalImages: Boolean,
    textScalePercent: Int,
    isActive: Boolean,
    modifier: Modifier,
    imageUpdateKey: String? = null,
) {
    // The key object is rebuilt only when one of its three inputs changes, so the key() block
    // below restarts preparation exactly then.
    val preparationKey = remember(html, allowExternalImages, textScalePercent) {
        DesktopPreparedDocumentKey(html, allowExternalImages, textScalePercent)
    }
    // key() discards the remembered cache lookup and the produceState coroutine of the previous
    // inputs, so a preparation for old inputs cannot write into the new state.
    val document by key(preparationKey) {
        // A cache hit becomes the initial value, so an already prepared document shows on the
        // first frame instead of starting from null.
        val cachedDocument = remember { DesktopPreparedDocuments.get(preparationKey) }
        produceState(initialValue = cachedDocument) {
            // Only a cache miss triggers preparation, and that runs on Dispatchers.Default so the
            // regex passes over the mail stay off the UI thread.
            if (value == null) {
                value = withContext(Dispatchers.Default) {
                    prepareDesktopEmailDocument(html, allowExternalImages, textScalePercent)
                }
            }
        }
    }
    // Keep showing the last prepared document while a new one is being prepared.
    var previousDocument by remember(imageUpdateKey) { mutableStateOf<String?>(null) }
    // SideEffect runs after each successful composition, so previousDocument holds the latest
    // non-null document; because it is remembered per imageUpdateKey, a new key resets it to null.
    SideEffect { document?.let { previousDocument = it } }
    // With neither a current nor a previous document, the whole message renders as a 1 dp spacer
    // and returns early.
    val displayedDocument = document ?: previousDocument ?: return Spacer(modifier.height(1.dp))

    // Computed once for this composition; a non-Windows os.name or any exception from the runtime
    // probe makes it false.
    val webView2Available = remember {
        System.getProperty("os.name").startsWith("Windows", ignoreCase = true) &&
            runCatching { WebView2Runtime.getAvailableVersion() != null }.getOrDefault(false)
    }
    // key() drops all state of one renderer when switching to the other.
    key(webView2Available) {
        if (webView2Available) {
            WebView2HtmlMessage(displayedDocument, imageUpdateKey, isActive, modifier)
        } else {
            LegacySwingHtmlMessage(displayedDocument, modifier)
        }
    }
}

@Composable
private fun WebView2HtmlMessage(document: String, imageUpdateKey: String?, isActive: Boolean, modifier: Modifier) {
    // Each new document string acquires a lease from the resource server, and the lease's url is
    // what the WebView loads.
    val documentLease = remember(document) { DesktopRenderResourceServer.acquireDocument(document) }
    val documentUrl = documentLease.url
    // Remembered without keys, so it is created with the first lease and afterwards only moved
    // forward through update.
    val navigationDocument = remember {
        DesktopReaderDocumentAnchor(documentLease)
    }
    val state = rememberWebViewState(documentUrl)
    // The anchor follows a new lease only once the WebView actually shows that document; the query
    // string is ignored, so documentUrl followed by "?x=1" still matches.
    LaunchedEffect(documentUrl, state.url) {
        if (state.url.substringBefore('?') == documentUrl) {
            navigationDocument.update(documentLease)
        }
    }
    // These holders record what was last sent to the WebView and which URL was already retried;
    // they have no remember keys, so they survive document changes and are compared against each
    // new document.
    val requestedDocumentUrl = remember { mutableStateOf(documentUrl) }
    val requestedImageOwner = remember { mutableStateOf(imageUpdateKey) }
    val requestedImageShape = remember { mutableStateOf(mailImagePatchShape(document)) }
    val retriedContentUrl = remember { mutableStateOf<String?>(null) }
    // Reset to false for each new documentUrl, so a fallback lasts only for the document that
    // failed.
    val useLegacyFallback = remember(documentUrl) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val settings = remember {
        WebViewSettings(
            persistentStoragePath = webView2ProfileDirectory(),
            colorScheme = WebViewColorScheme.Light,
            isTransparent = false,
            zoomFactor = 1.0,
            areDevToolsEnabled = false,
            areDefaultContextMenusEnabled = false,
            isStatusBarEnabled = false,
            isZoomControlEnabled = false,
        )
    }
    // Returning true lets the WebView navigate: anything not user initiated, blank or about:blank
    // anchors, and URLs on the local resource server. Other user clicks are refused inside the
    // WebView and, if isSafeExternalMailLink accepts them, handed to the system handler on
    // Dispatchers.IO.
    val client = remember(scope) {
        WebViewClient(
            onNavigationRequest = { request ->
                val internalAnchor = request.url.isBlank() ||
                    request.url.startsWith("about:blank", ignoreCase = true)
                val localDocument = request.url.startsWith(DesktopRenderResourceServer.baseUrl, ignoreCase = true)
                if (request.isUserInitiated && !internalAnchor && !localDocument &&
                    isSafeExternalMailLink(request.url)
                ) {
                    scope.launch(Dispatchers.IO) { openExternalMailLink(request.url) }
                }
                !request.isUserInitiated || internalAnchor || localDocument
            },
            onNewWindowRequest = { request ->
                val localDocument = request.url.startsWith(DesktopRenderResourceServer.baseUrl, ignoreCase = true)
                if (request.isUserInitiated && !localDocument && isSafeExternalMailLink(request.url)) {
                    // New-window requests never open a window: local URLs load in the current
                    // view, and any other URL is ignored after the same hand-off to the system as
                    // for navigation.
                    scope.launch(Dispatchers.IO) { openExternalMailLink(request.url) }
                }
                if (localDocument) WebViewNewWindowAction.OpenInCurrentWebView else WebViewNewWindowAction.Ignore
            },
        )
    }
    // Runs when the URL or image owner changes. Same non-null imageUpdateKey, same
    // mailImagePatchShape, a new documentUrl and an idle active page: the images are patched by
    // script, with loadUrl only if the patch does not report true. A different owner or shape with
    // a new URL: plain loadUrl. A URL equal to the one already requested: nothing happens.
    LaunchedEffect(documentUrl, imageUpdateKey) {
        val patchInPlace = imageUpdateKey != null &&
            requestedImageOwner.value == imageUpdateKey &&
            requestedImageShape.value == mailImagePatchShape(document)
        // When only the images of the same owner changed, patch them in place
        // instead of navigating the visible WebView2.
        if (requestedDocumentUrl.value != documentUrl && patchInPlace &&
            state.lifecycle == WebViewLifecycle.Active && !state.isLoading
        ) {
            // Any exception while building or evaluating the script counts as a failed patch; the
            // result is compared after trimming whitespace and the surrounding quotes the
            // evaluation returns.
            val patched = runCatching {
                val script = mailImagePatchScript(document, DesktopRenderResourceServer.baseUrl + "/")
                state.evaluateJavaScript(script).trim().trim('"') == "true"
            }.getOrDefault(false)
            // The records are updated whether or not the patch worked, so the next change is
            // compared against this document and the new URL is eligible for its own retry.
            requestedDocumentUrl.value = documentUrl
            requestedImageOwner.value = imageUpdateKey
            requestedImageShape.value = mailImagePatchShape(document)
            retriedContentUrl.value = null
            if (!patched) state.loadUrl(documentUrl)
        } else if (requestedDocumentUrl.value != documentUrl) {
            requestedDocumentUrl.value = documentUrl
            requestedImageOwner.value = imageUpdateKey
            requestedImageShape.value = mailImagePatchShape(document)
            retriedContentUrl.value = null
            state.loadUrl(documentUrl)
        }
    }

    // Returns a rough measure of rendered text and images, or null when it cannot be read.
    suspend fun visibleContent(state: WebViewState): Int? = try {
        state.evaluateJavaScript(
            "document.body ? (document.body.innerText.trim().length + " +
                "document.body.querySelectorAll('img[src]').length * 1000) : 0",
        )
            .trim()
            .trim('"')
            .toDoubleOrNull()
            ?.roundToInt()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        null
    }

    // First check: once this document is loaded, active and idle, and has not been retried yet,
    // wait 1.2 s and reload if there is an error, zero visible content, or no usable frame. A null
    // content reading on its own does not count as empty.
    LaunchedEffect(documentUrl, state.lifecycle, state.isLoading) {
        if (!(retriedContentUrl.value != documentUrl && state.lifecycle == WebViewLifecycle.Active &&
                !state.isLoading && state.url.substringBefore('?') == documentUrl)
        ) {
            return@LaunchedEffect
        }
        delay(1_200)
        val content = visibleContent(state)
        val viewportNeedsRecovery = !state.isViewportReady || state.frameCount <= 0L ||
            state.frameWidth <= 0 || state.frameHeight <= 0
        if (state.error != null || content == 0 || viewportNeedsRecovery) {
            // Marking the URL before reloading stops this effect from firing again for it and arms
            // the second check below.
            retriedContentUrl.value = documentUrl
            defaultDiagnosticService().warning(
                "message.webview.retry",
                "hash=${document.hashCode()} error=${state.error != null} " +
                    "visible=$content viewport=${state.isViewportReady} " +
                    "frames=${state.frameCount} frame=${state.frameWidth}x${state.frameHeight}",
            )
            state.reload()
        }
    }
    // Second check, for a document that was already reloaded once: the same test after 1.2 s now
    // switches this document to the Swing renderer instead of reloading again.
    LaunchedEffect(documentUrl, retriedContentUrl.value, state.lifecycle, state.isLoading) {
        if (!(retriedContentUrl.value == documentUrl && state.lifecycle == WebViewLifecycle.Active &&
                !state.isLoading && state.url.substringBefore('?') == documentUrl)
        ) {
            return@LaunchedEffect
        }
        delay(1_200)
        val content = visibleContent(state)
        val viewportNeedsRecovery = !state.isViewportReady || state.frameCount <= 0L ||
            state.frameWidth <= 0 || state.frameHeight <= 0
        if (state.error != null || content == 0 || viewportNeedsRecovery) {
            defaultDiagnosticService().warning(
                "message.webview.fallback",
                "hash=${document.hashCode()} error=${state.error != null} " +
                    "visible=$content viewport=${state.isViewportReady} " +
                    "frames=${state.frameCount} frame=${state.frameWidth}x${state.frameHeight}",
            )
            useLegacyFallback.value = true
        }
    }
    if (useLegacyFallback.value) {
        LegacySwingHtmlMessage(document, modifier)
        return
    }
    WebView(
        state = state,
        modifier = modifier.drawWithContent {
            // When the WebView's frame size differs from the layout size, drawing is scaled by
            // frame size divided by layout size from the top-left corner and clipped to the
            // layout. Example: an 800x600 frame in a 1000x600 slot gives scaleX 0.8 and scaleY
            // 1.0.
            val viewport = state.frameViewport
            val targetWidth = size.width
            val targetHeight = size.height
            // Without a frame size or with an empty slot there is nothing to map, so the content
            // is drawn unchanged.
            if (viewport == null || viewport.width <= 0 || viewport.height <= 0 ||
                targetWidth <= 0f || targetHeight <= 0f
            ) {
                drawContent()
                return@drawWithContent
            }
            // Sizes that are equal after rounding to whole pixels need no transform.
            if (viewport.width == targetWidth.roundToInt() &&
                viewport.height == targetHeight.roundToInt()
            ) {
                drawContent()
                return@drawWithContent
            }
            clipRect(right = targetWidth, bottom = targetHeight, clipOp = ClipOp.Intersect) {
                scale(
                    scaleX = viewport.width / targetWidth,
                    scaleY = viewport.height / targetHeight,
                    pivot = Offset.Zero,
                ) {
                    this@drawWithContent.drawContent()
                }
            }
        },
        settings = settings,
        isActive = isActive,
        client = client,
    )
}

@Composable
private fun LegacySwingHtmlMessage(document: String, modifier: Modifier) {
    // Preparation for the Swing parser is redone only when the document text changes.
    val safeDocument = remember(document) { sanitizeHtmlForSwingParser(document) }
    val pixelDensity = LocalDensity.current.density
    // Panel height in dp, starting at 420; the scroll pane never scrolls vertically, so this
    // height must grow to fit the whole content.
    val contentHeightDp = remember { mutableStateOf(420) }
    // On the Swing event thread the editor is laid out at the viewport width (at least 320) and a
    // very large height, so preferredSize gives the full wrapped height. That value plus 12 px is
    // divided by density and clamped to 420..50,000 dp; for example 2412 px at density 2.0 gives
    // 1212 dp.
    val measureHeight: (JScrollPane) -> Unit = { scrollPane ->
        SwingUtilities.invokeLater {
            val editor = scrollPane.viewport.view as JEditorPane
            editor.size = Dimension(
                scrollPane.viewport.extentSize.width.coerceAtLeast(320),
                100_000,
            )
            val measured = ((editor.preferredSize.height + 12) / pixelDensity)
                .roundToInt()
                .coerceIn(420, 50_000)
            // Writing only on change avoids recomposing the panel for identical measurements.
            if (measured != contentHeightDp.value) {
                contentHeightDp.value = measured
            }
        }
    }
    // One-shot timers remeasure 0.1, 0.4, 1.2 and 3 s after load, catching height changes that
    // appear after the first layout.
    val scheduleMeasurements: (JScrollPane) -> Unit = { scrollPane ->
        listOf(100, 400, 1_200, 3_000).forEach { delayMillis ->
            Timer(delayMillis) { measureHeight(scrollPane) }.apply {
                isRepeats = false
                start()
            }
        }
    }

    SwingPanel(
        factory = {
            val editor = JEditorPane().apply {
                contentType = "text/html"
                setSwingHtmlDocument(this, safeDocument)
                isEditable = false
                background = Color.WHITE
                // Makes the HTML view use the component's own font and colors instead of the
                // editor kit defaults.
                putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
                addHyperlinkListener { event ->
                    if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        // Links without a resolvable URL fall back to the raw href text in the
                        // event description.
                        val target = event.url?.toString() ?: event.description.orEmpty()
                        if (isSafeExternalMailLink(target)) openExternalMailLink(target)
                    }
                }
            }
            val scrollPane = JScrollPane(editor).apply {
                background = Color.WHITE
                viewport.background = Color.WHITE
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                // Vertical scrolling is left to the surrounding Compose layout, which receives its
                // height from measureHeight.
                verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
                // The unprocessed document string is stored as a marker, so update can tell
                // whether the content actually changed.
                putClientProperty("morga-document", document)
                addComponentListener(object : ComponentListener {
                    override fun componentResized(event: ComponentEvent) {
                        measureHeight(this@apply)
                    }

                    override fun componentMoved(event: ComponentEvent) = Unit

                    override fun componentShown(event: ComponentEvent) = Unit

                    override fun componentHidden(event: ComponentEvent) = Unit
                })
            }
            measureHeight(scrollPane)
            scheduleMeasurements(scrollPane)
            scrollPane
        },
        modifier = modifier.height(contentHeightDp.value.dp),
        update = { scrollPane ->
            val editor = scrollPane.viewport.view as JEditorPane
            if (scrollPane.getClientProperty("morga-document") != document) {
                // The document is parsed again only when it differs from the marker set at
                // creation or at the last update; the timed measurements are then scheduled again.
                setSwingHtmlDocument(editor, safeDocument)
                scrollPane.putClientProperty("morga-document", document)
                scheduleMeasurements(scrollPane)
            }
            measureHeight(scrollPane)
        },
    )
}

/**
 * Drops tiny GIF images, then inserts a style block before each case-insensitive "</head>"; a
 * document without one gets no style. The style allows horizontal scrolling and makes every direct
 * child of body at least full width.
 */
internal fun enhanceDesktopEmailDocument(document: String): String =
    removeAnimatedTrackingPixels(document).replace(
        "</head>",
        """
        <style id="morga-desktop-layout">
          html, body { overflow-x: auto !important; }
          body > * { min-width: 100% !important; }
        </style>
        </head>
        """.trimIndent(),
        ignoreCase = true,
    )

/**
 * A cache hit is returned directly. Otherwise the steps run inside out: font scaling,
 * safeEmailHtmlDocument with the image setting, GIF removal and layout style, and finally prefix
 * rewriting. The result is stored under the same key that PlatformHtmlMessage looks up.
 */
internal fun prepareDesktopEmailDocument(html: String, allowExternalImages: Boolean, textScalePercent: Int): String {
    val key = DesktopPreparedDocumentKey(html, allowExternalImages, textScalePercent)
    DesktopPreparedDocuments.get(key)?.let { return it }
    val prepared = materializeDesktopRenderResources(
        enhanceDesktopEmailDocument(
            safeEmailHtmlDocument(
                scaleEmailCssFontSizes(html, textScalePercent),
                allowExternalImages = allowExternalImages,
            ),
        ),
    )
    DesktopPreparedDocuments.put(key, prepared)
    return prepared
}

/**
 * Documents without the prefix are returned unchanged. Otherwise each exact-case occurrence of the
 * prefix becomes the server base URL plus "/", and that base URL is inserted as the first entry
 * after each "img-src ", so an img-src policy in the document also allows the local images.
 */
private fun materializeDesktopRenderResources(document: String): String {
    if (!document.contains(DESKTOP_RENDER_RESOURCE_PREFIX, ignoreCase = true)) return document
    val baseUrl = DesktopRenderResourceServer.baseUrl
    return document.replace(DESKTOP_RENDER_RESOURCE_PREFIX, "$baseUrl/")
        .replace("img-src ", "img-src $baseUrl/ ")
}

/**
 * Removes an img tag only when its quoted src is a GIF (data:image/gif, or a path ending in .gif
 * before any query or fragment) and both width and height are present and at most 2. Example:
 * src="p.gif?id=1" width="1" height="1" is removed; with width="3" or no height the tag stays.
 */
internal fun removeAnimatedTrackingPixels(document: String): String =
    Regex("(?is)<img\\b[^>]*>").replace(document) { match ->
        val tag = match.value
        val source = Regex("(?i)\\bsrc\\s*=\\s*(['\"])(.*?)\\1").find(tag)
            ?.groupValues?.get(2).orEmpty()
        val isGifSource = source.startsWith("data:image/gif", ignoreCase = true) ||
            Regex("""(?i)\.gif(?:[?#].*)?$""").containsMatchIn(source)
        val declaredWidth = htmlImageDimension(tag, "width")
        val declaredHeight = htmlImageDimension(tag, "height")
        if (isGifSource && declaredWidth != null && declaredHeight != null &&
            declaredWidth <= 2 && declaredHeight <= 2
        ) {
            ""
        } else {
            tag
        }
    }

/**
 * Reads the leading digits of the first matching attribute, quoted or not, so width="1px" gives 1
 * and "100%" gives 100; a number too large for Int gives null.
 */
private fun htmlImageDimension(tag: String, name: String): Int? =
    Regex("""(?i)\b$name\s*=\s*['"]?([0-9]+)""").find(tag)
        ?.groupValues?.get(1)?.toIntOrNull()

/**
 * Checks the link again so every caller gets the same filter. A mailto URI goes to the mail client
 * when supported, anything else to the browser when supported, and any failure, including a
 * malformed URI, is dropped silently.
 */
internal fun openExternalMailLink(target: String) {
    if (!isSafeExternalMailLink(target)) return
    runCatching {
        val uri = URI(target)
        val desktop = Desktop.getDesktop()
        if (uri.scheme.equals("mailto", ignoreCase = true) &&
            desktop.isSupported(Desktop.Action.MAIL)
        ) {
            desktop.mail(uri)
        } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
            desktop.browse(uri)
        }
    }
}

/**
 * Two passes for the Swing CSS parser: each style element's body goes through
 * sanitizeCssBlockForSwing, then every quoted style attribute loses its comments and has its
 * braces turned into spaces, since an inline declaration holds no blocks.
 */
internal fun sanitizeHtmlForSwingParser(document: String): String {
    val withoutUnsafeStyles = Regex("(?is)<style\\b([^>]*)>(.*?)</style\\s*>").replace(document) {
        val attributes = it.groupValues[1]
        val css = sanitizeCssBlockForSwing(it.groupValues[2])
        "<style$attributes>$css</style>"
    }
    return Regex("""(?is)(\bstyle\s*=\s*)(["'])(.*?)\2""").replace(withoutUnsafeStyles) {
        val declaration = stripCssComments(it.groupValues[3])
            .replace('{', ' ')
            .replace('}', ' ')
        "${it.groupValues[1]}${it.groupValues[2]}$declaration${it.groupValues[2]}"
    }
}

/**
 * After CSS comments and HTML comment markers are removed, characters are scanned while quoted
 * strings and escapes are tracked. Inside a string everything is kept; outside, a closing brace
 * with no open partner is dropped, and braces still open at the end are closed. Example:
 * "a{b}}c{d" becomes "a{b}c{d}".
 */
private fun sanitizeCssBlockForSwing(css: String): String {
    val stripped = stripCssComments(css).replace("<!--", "").replace("-->", "")
    val sanitized = StringBuilder(stripped.length + 8)
    var unclosedBraces = 0
    var stringDelimiter: Char? = null
    var isEscaped = false
    stripped.forEach { character ->
        if (stringDelimiter != null) {
            sanitized.append(character)
            when {
                isEscaped -> isEscaped = false
                character == '\\' -> isEscaped = true
                character == stringDelimiter -> stringDelimiter = null
            }
        } else {
            when (character) {
                '\'', '"' -> {
                    stringDelimiter = character
                    sanitized.append(character)
                }
                '{' -> {
                    unclosedBraces++
                    sanitized.append(character)
                }
                '}' -> if (unclosedBraces > 0) {
                    unclosedBraces--
                    sanitized.append(character)
                }
                else -> sanitized.append(character)
            }
        }
    }
    repeat(unclosedBraces) {
        sanitized.append('}')
    }
    return sanitized.toString()
}

private fun stripCssComments(css: String): String {
    val sanitized = StringBuilder(css.length)
    var cursor = 0
    while (cursor < css.length) {
        val start = css.indexOf("/*", startIndex = cursor)
        if (start < 0) {
            sanitized.append(css, cursor, css.length)
            break
        }
        sanitized.append(css, cursor, start)
        val end = css.indexOf("*/", startIndex = start + 2)
        if (end < 0) break
        cursor = end + 2
    }
    return sanitized.toString()
}

/**
 * With embeddedImagesOnly, all styles, frameset, frame and applet tags and background attributes
 * are removed first; the same flag also goes to the editor kit.
 */
internal fun setSwingHtmlDocument(editor: JEditorPane, document: String, embeddedImagesOnly: Boolean = false) {
    val embeddedDocument = if (embeddedImagesOnly) {
        stripStylesForSwingFallback(document)
            .replace(Regex("(?is)</?(?:frameset|frame|applet)\\b[^>]*>"), "")
            .replace(Regex("""(?is)\s+background\s*=\s*("[^"]*"|'[^']*'|[^\s>]+)"""), "")
    } else {
        document
    }
    val preparedSource = prepareSwingHtmlSource(embeddedDocument)
    // Try the prepared HTML first, then simpler fallbacks until one parses.
    val candidates = sequence {
        yield(preparedSource.html)
        val stripped = stripStylesForSwingFallback(preparedSource.html)
        if (stripped != preparedSource.html) yield(stripped)
        val plain = plainTextSwingFallback(preparedSource.html)
        if (plain != preparedSource.html && plain != stripped) {
            yield(plain)
        }
    }
    for (candidate in candidates) {
        try {
            // A fresh kit and document are made for each attempt, and the editor is changed only
            // after a successful read; if every candidate throws, the editor keeps its previous
            // content.
            val kit = EmbeddedImageHtmlEditorKit(embeddedImagesOnly, preparedSource.images)
            val prepared = kit.createDefaultDocument()
            kit.read(StringReader(candidate), prepared, 0)
            editor.editorKit = kit
            editor.document = prepared
            editor.caretPosition = 0
            return
        } catch (e: Exception) {
        }
    }
}

/**
 * Replaces inline data images with short tokens before parsing, so the editor
 * kit can resolve them from the returned map, and drops oversized data-
 * attributes.
 */
private fun prepareSwingHtmlSource(html: String): SwingHtmlSource {
    val images = linkedMapOf<String, SwingEmbeddedImage>()
    val keysBySource = linkedMapOf<String, String>()
    // Replacements are collected in document order as ranges of the original string and applied in
    // one pass at the end, so matcher offsets stay valid during the scan.
    val replacements = mutableListOf<Pair<IntRange, String>>()
    // Group 1 is read as the attribute name and the first matched of groups 2 to 4 as its value;
    // group 4 is the one checked for a directly following "=".
    val attributes = emailAttributePattern.toPattern().matcher(html)
    var cursor = 0
    while (cursor < html.length) {
        val tagStart = html.indexOf('<', cursor)
        if (tagStart < 0) break
        // A comment is skipped whole; an unterminated comment ends the scan.
        if (html.startsWith("<!--", tagStart)) {
            cursor = html.indexOf("-->", tagStart + 4).takeIf { it >= 0 }?.plus(3) ?: break
            continue
        }
        // Finds the closing ">" while ignoring any ">" inside a quoted attribute value.
        var tagEnd = tagStart + 1
        var quote: Char? = null
        while (tagEnd < html.length) {
            val character = html[tagEnd]
            if (quote != null) {
                if (character == quote) quote = null
            } else if (character == '\'' || character == '"') {
                quote = character
            } else if (character == '>') {
                break
            }
            tagEnd++
        }
        // An unterminated tag ends the scan; replacements already collected are still applied.
        if (tagEnd == html.length) break
        var nameEnd = tagStart + 1
        while (nameEnd < tagEnd && (html[nameEnd].isLetterOrDigit() || html[nameEnd] in ":-")) nameEnd++
        val tagName = html.substring(tagStart + 1, nameEnd).lowercase()
        // Only start tags are scanned for attributes; end tags, "<!" declarations and a bare "<"
        // fail the first-letter check.
        if (tagName.isNotEmpty() && html[tagStart + 1].isLetter()) {
            attributes.region(nameEnd, tagEnd)
            while (attributes.find()) {
                val attributeName = attributes.group(1).lowercase()
                // Any data- attribute whose whole match, name and value included, exceeds 16,384
                // characters is deleted.
                if (attributeName.startsWith("data-") && attributes.end() - attributes.start() > 16_384) {
                    replacements += (attributes.start()..<attributes.end()) to ""
                    continue
                }
                if (tagName != "img" || attributeName != "src") continue
                val sourceGroup = (2..4).firstOrNull { attributes.start(it) >= 0 } ?: continue
                if (!html.regionMatches(attributes.start(sourceGroup), "data:image/", 0, 11, ignoreCase = true)) {
                    continue
                }
                // An unquoted value directly followed by '=' is left untouched.
                if (sourceGroup == 4 && html.getOrNull(attributes.end(sourceGroup)) == '=') {
                    continue
                }
                val source = attributes.group(sourceGroup)!!
                // Sources containing markup or control characters are left untouched.
                if (source.any { it in "&\"'<>" || Character.isISOControl(it) }) continue
                // Identical sources share one random key, so a data URL used twice is stored, and
                // later decoded, once.
                val key = keysBySource.getOrPut(source) {
                    "morga-embedded:${UUID.randomUUID()}".also {
                        images[it] = SwingEmbeddedImage(source)
                    }
                }
                // The whole matched attribute is replaced by a src attribute that points at the
                // key.
                replacements += (attributes.start()..<attributes.end()) to " src=\"$key\""
            }
        }
        cursor = tagEnd + 1
        when (tagName) {
            "textarea", "script", "style", "title" -> {
                // Skip the body of raw-text elements so markup inside it is not rewritten.
                val rawTextEnd = html.indexOf("</$tagName", startIndex = cursor, ignoreCase = true)
                // An unclosed raw-text element ends the scan.
                if (rawTextEnd < 0) break
                cursor = rawTextEnd
            }
        }
    }
    // Without replacements the input string is returned as it is.
    if (replacements.isEmpty()) return SwingHtmlSource(html, images)
    val prepared = StringBuilder()
    var nextSourceIndex = 0
    replacements.forEach { (range, replacement) ->
        prepared.append(html, nextSourceIndex, range.first)
        prepared.append(replacement)
        nextSourceIndex = range.last + 1
    }
    prepared.append(html, nextSourceIndex, html.length)
    return SwingHtmlSource(prepared.toString(), images)
}

/**
 * Removes every style element and every quoted style attribute; unquoted style attributes stay.
 */
private fun stripStylesForSwingFallback(document: String): String = document.replace(
    Regex("(?is)<style\\b[^>]*>.*?</style\\s*>"),
    "",
).replace(
    Regex("""(?is)\s+style\s*=\s*("[^"]*"|'[^']*')"""),
    "",
)

/**
 * Last resort: script and style elements vanish, line breaks and block-end tags become newlines,
 * other tags become spaces, runs of spaces or tabs collapse, and three or more newlines shrink to
 * two. The text is then escaped and wrapped in a pre element; for example "<p>a&b</p>" becomes
 * "<pre>a&amp;b</pre>".
 */
private fun plainTextSwingFallback(document: String): String {
    val text = document.replace(Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>"), " ")
        .replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)</(p|div|li|tr|h[1-6])>"), "\n")
        .replace(Regex("(?s)<[^>]+>"), " ")
        .replace(Regex("[ \\t]+"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()
    val escaped = buildString(text.length) {
        text.forEach { character ->
            when (character) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                else -> append(character)
            }
        }
    }
    return "<html><body><pre>$escaped</pre></body></html>"
}

/**
 * Decodes the base64 part after the first comma of a data URL; a missing comma gives an empty
 * payload, and invalid base64 or an unreadable image yields null.
 */
internal fun decodeSwingEmbeddedImage(source: String): Image? = runCatching {
    val encoded = source.substringAfter(',', "")
    ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(encoded)))
}.getOrNull()

/**
 * Marks local render images; materializeDesktopRenderResources swaps it for the resource server's
 * base URL, and platformHtmlResourcesAvailable looks up the names that follow it.
 */
private const val DESKTOP_RENDER_RESOURCE_PREFIX = "https://mail.invalid/_morga_image/"

@Composable
internal fun PlatformScrollableHtmlMessage(
    pages: List<PlatformHtmlMessagePage>,
    selectedPageId: String,
    textScalePercent: Int,
    isActive: Boolean,
    onAction: (String, String) -> Unit,
    onPageSelected: (String) -> Unit,
    modifier: Modifier,
) {
    // Falls back to the first page when the selected id is not found, and renders nothing for an
    // empty list.
    val page = pages.firstOrNull { it.id == selectedPageId } ?: pages.firstOrNull() ?: return
    // The page HTML is rebuilt only when the page's contentKey changes, not on every
    // recomposition.
    val html = remember(page.contentKey) { page.buildHtml() }
    PlatformHtmlMessage(html, page.allowExternalImages, textScalePercent, isActive, modifier)
}
