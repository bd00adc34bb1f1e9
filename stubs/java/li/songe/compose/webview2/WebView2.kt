// Stand-in for the Compose binding of Windows' Edge WebView2 renderer (li.songe.compose.webview2),
// which this machine lacks: no renderer is present, so WebView2Runtime reports none and the callers
// take their own fallbacks (Swing mail view, plain mail editor, "editor unavailable" for notes).
package li.songe.compose.webview2

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

object WebView2Runtime {
    // No Edge WebView2 runtime can be installed here, so there is no version to report.
    fun getAvailableVersion(): String? = null
}

enum class WebViewLifecycle { Initializing, Active }

enum class WebViewColorScheme { Light }

enum class WebViewNewWindowAction { Ignore, OpenInCurrentWebView }

class WebViewNavigationRequest(val url: String, val isUserInitiated: Boolean)

class WebViewNewWindowRequest(val url: String, val isUserInitiated: Boolean)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class JavascriptInterface

class WebViewClient(
    val onNavigationRequest: (WebViewNavigationRequest) -> Boolean,
    val onNewWindowRequest: (WebViewNewWindowRequest) -> WebViewNewWindowAction = { WebViewNewWindowAction.Ignore },
)

class WebViewSettings(
    val userDataDirectory: String?,
    val isTransparent: Boolean,
    val colorScheme: WebViewColorScheme?,
    val isZoomControlEnabled: Boolean?,
    val isJavaScriptEnabled: Boolean,
    val zoomFactor: Double,
    val areDevToolsEnabled: Boolean,
    val isStatusBarEnabled: Boolean,
    val isWebMessageEnabled: Boolean,
    val areDefaultContextMenusEnabled: Boolean,
) {
    // Shape used by the mail reader.
    constructor(
        persistentStoragePath: String?,
        colorScheme: WebViewColorScheme,
        isTransparent: Boolean,
        zoomFactor: Double,
        areDevToolsEnabled: Boolean,
        areDefaultContextMenusEnabled: Boolean,
        isStatusBarEnabled: Boolean,
        isZoomControlEnabled: Boolean,
    ) : this(
        persistentStoragePath, isTransparent, colorScheme, isZoomControlEnabled, true, zoomFactor,
        areDevToolsEnabled, isStatusBarEnabled, false, areDefaultContextMenusEnabled,
    )

    // Shape used by the mail editor.
    constructor(
        userDataDirectory: String?,
        isJavaScriptEnabled: Boolean,
        webContentsDebuggingEnabled: Boolean,
        isWebMessageEnabled: Boolean,
        areDefaultContextMenusEnabled: Boolean,
    ) : this(
        userDataDirectory, false, null, null, isJavaScriptEnabled, 1.0,
        webContentsDebuggingEnabled, false, isWebMessageEnabled, areDefaultContextMenusEnabled,
    )
}

class WebViewBindings {
    val allowedOrigins = mutableListOf<String>()
    val javascriptInterfaces = linkedMapOf<String, Any>()

    fun allowOrigin(origin: String) {
        allowedOrigins += origin
    }

    fun allowOrigin(origins: Array<String>) {
        allowedOrigins += origins
    }

    fun addJavascriptInterface(target: Any, name: String) {
        javascriptInterfaces[name] = target
    }
}

@Composable
fun rememberWebViewBindings(vararg keys: Any?, block: WebViewBindings.() -> Unit): WebViewBindings =
    remember(*keys) { WebViewBindings().apply(block) }

class WebViewState(url: String) {
    var url: String by mutableStateOf(url)
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var lifecycle: WebViewLifecycle by mutableStateOf(WebViewLifecycle.Initializing)
        private set
    var error: Any? by mutableStateOf(null)
        private set
    var isViewportReady: Boolean by mutableStateOf(false)
        private set
    var frameCount: Long by mutableStateOf(0L)
        private set
    var frameWidth: Int by mutableStateOf(0)
        private set
    var frameHeight: Int by mutableStateOf(0)
        private set
    var frameViewport: IntSize? by mutableStateOf(null)
        private set

    /**
     * This stub always throws, whereas a real WebView2 runs the script in the loaded page and
     * returns its result, so any caller that awaits it gets this exception instead.
     */
    suspend fun evaluateJavaScript(script: String): String =
        throw IllegalStateException("WebView2 is not available on this machine; no renderer can run JavaScript.")

    fun loadUrl(url: String) {
        this.url = url
    }

    // Without a renderer there is no loaded page to reload.
    fun reload() {
    }
}

@Composable
fun rememberWebViewState(url: String): WebViewState = remember { WebViewState(url) }

// Without a renderer nothing can be drawn; the view only takes its place in the layout.
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier,
    settings: WebViewSettings,
    isActive: Boolean = true,
    bindings: WebViewBindings? = null,
    client: WebViewClient,
) {
    Box(modifier)
}
