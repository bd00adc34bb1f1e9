/*
 * Holds the remote-image state of the message open in the reader and starts its loads.
 * rememberReaderImages makes one ReaderImages per account, mailbox and message id, and a
 * LaunchedEffect runs loadContent for it. load and trustProvider start coroutines in the
 * composition's scope. The class owns the mutable states and hands them, with its identity and the
 * current identity, to reloadImagesLoad, loadReadingPaneContent and refreshReaderImageProviders.
 * Every failure ends in onError as a UI message, while cancellation is rethrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.defaultMessageContentReader
import de.teltedex.caldavmail.domain.defaultOfflineCache
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The message open in the reader with its remote images: [loadContent] shows it (the offline copy
 * first) with the images allowed before for it, its sender or a provider; the others stay blocked
 * until [load] fetches them for this message, or for every mail of its sender (trusted).
 */
internal class ReaderImages(
    private val account: AccountDraft,
    private val mail: PreviewMail,
    private val content: MutableState<LoadedMessageContent?>,
    private val scope: CoroutineScope,
    private val identity: Any,
    private val currentIdentity: State<Any?>,
    private val onError: (String) -> Unit,
) {
    private val offlineCache = defaultOfflineCache()
    private val contentReader = defaultMessageContentReader()
    val loadExternalImages = mutableStateOf(false)
    val loading = mutableStateOf(false)
    private val senderTrusted = mutableStateOf(false)
    val knownImageProviders = mutableStateOf(emptySet<String>())
    private val imageAction = mutableStateOf<ReaderImageAction?>(null)
    private val feedback = mutableStateOf<String?>(null)
    private val imageUpdateFinished = mutableStateOf(false)
    private val imageUpdateVersion = mutableStateOf(0)
    private val imageReloadRevision = mutableStateOf(0)
    /**
     * A one-slot array lets callees replace the last progress mark in place; loadContent and load
     * pass the same array, so both share one throttle.
     */
    private val progressClock = arrayOfNulls<TimeMark>(1)
    /**
     * A mail without a mailbox id gets an empty folder id.
     */
    private val folderId = mail.mailboxId.orEmpty()

    /** Loads the images of the sender's domain and of [additionalDomain]; [trustSender] keeps allowing the sender's. */
    fun load(trustSender: Boolean, additionalDomain: String? = null) {
        // Set before the coroutine starts, so the reader shows loading at once; the finally block
        // clears it on success, failure and cancellation.
        loading.value = true
        scope.launch {
            try {
                reloadImagesLoad(
                    trustSender, offlineCache, account, normalizeEmailAddress(mail.senderAddress), identity, {}, folderId, mail,
                    additionalDomain, contentReader, scope, { _, _ -> }, { _, _ -> }, true, {}, currentIdentity, senderTrusted, content,
                    knownImageProviders, Dispatchers.Main, progressClock, loadExternalImages, loading, imageUpdateFinished,
                    imageUpdateVersion, imageReloadRevision,
                )
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled load stops instead of being reported as an error.
                throw cause
            } catch (cause: Exception) {
                // Any other failure reaches the user as text instead of crashing the scope.
                onError(cause.safeUiError())
            } finally {
                loading.value = false
            }
        }
    }

    /** Always loads the images of [domain] in this sender's mail, beginning with this message. */
    fun trustProvider(domain: String) {
        // Marked before the coroutine runs, so the pending action is visible immediately.
        imageAction.value = ReaderImageAction.TRUST_PROVIDER
        scope.launch {
            // The reload callback is load(false): the images are fetched again without trusting
            // the sender.
            refreshReaderImageProviders(
                offlineCache, account, normalizeEmailAddress(mail.senderAddress), domain, identity, { _, _ -> }, { load(false) }, mail,
                currentIdentity, knownImageProviders, imageReloadRevision, feedback, imageAction,
            )
            // Whatever feedback the refresh left behind is reported as an error.
            feedback.value?.let(onError)
        }
    }

    /** Shows the message through the reader's content load; what it cannot load is said through onError. */
    suspend fun loadContent(loadScope: CoroutineScope, i18n: MorgaI18n) {
        // Fresh states for each call; afterwards the content error wins over the cache warning,
        // and only one of them is reported.
        val contentError = mutableStateOf<String?>(null)
        val cacheWarning = mutableStateOf<String?>(null)
        loadReadingPaneContent(
            offlineCache, account, mail, null, loadScope, identity, { _, _ -> }, { _, _ -> }, { _, _ -> }, i18n, contentReader,
            Ref.BooleanRef(), true, {}, content, currentIdentity, senderTrusted, knownImageProviders, loadExternalImages, loading,
            contentError, imageAction, Dispatchers.Main, progressClock, imageUpdateFinished, imageUpdateVersion, cacheWarning,
            imageReloadRevision,
        )
        (contentError.value ?: cacheWarning.value)?.let(onError)
    }
}

@Composable
internal fun rememberReaderImages(
    account: AccountDraft,
    mail: PreviewMail,
    content: MutableState<LoadedMessageContent?>,
    onError: (String) -> Unit,
): ReaderImages {
    val scope = rememberCoroutineScope()
    // A new identity object whenever the account, mailbox or message id changes; stale work is
    // detected by comparing references.
    val identity = remember(account, mail.mailboxId, mail.id) { Any() }
    // Always holds the latest identity, so an older instance sees a mismatch and drops its
    // results.
    val currentIdentity = rememberUpdatedState<Any?>(identity)
    // Keyed on identity, so each message gets its own instance; later changes to onError do not
    // reach an existing one.
    val images = remember(identity) { ReaderImages(account, mail, content, scope, identity, currentIdentity, onError) }
    val i18n = LocalMorgaI18n.current
    // Keyed on the instance: a new message cancels the previous content load and starts another.
    LaunchedEffect(images) {
        try {
            images.loadContent(this, i18n)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            onError(cause.safeUiError())
        }
    }
    return images
}
