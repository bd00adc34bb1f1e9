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
import de.teltedex.caldavmail.domain.hasRemoteImageAccess
import kotlin.time.TimeMark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The remote images of the message open in the reader: blocked until [load] fetches them for this
 * message, or for every mail of its sender (trusted). A message whose images were loaded before, or
 * whose sender is trusted, loads them again when it opens.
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
    private val progressClock = arrayOfNulls<TimeMark>(1)
    private val folderId = mail.mailboxId.orEmpty()

    /** Loads the images of the sender's domain and of [additionalDomain]; [trustSender] keeps allowing the sender's. */
    fun load(trustSender: Boolean, additionalDomain: String? = null) {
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
                throw cause
            } catch (cause: Exception) {
                onError(cause.safeUiError())
            } finally {
                loading.value = false
            }
        }
    }

    /** Always loads the images of [domain] in this sender's mail, beginning with this message. */
    fun trustProvider(domain: String) {
        imageAction.value = ReaderImageAction.TRUST_PROVIDER
        scope.launch {
            refreshReaderImageProviders(
                offlineCache, account, normalizeEmailAddress(mail.senderAddress), domain, identity, { _, _ -> }, { load(false) }, mail,
                currentIdentity, knownImageProviders, imageReloadRevision, feedback, imageAction,
            )
            feedback.value?.let(onError)
        }
    }

    /** Loads the images at once when this message or its sender was allowed before. */
    suspend fun restoreAccess() {
        val sender = normalizeEmailAddress(mail.senderAddress)
        senderTrusted.value = sender in offlineCache.trustedImageSenders(account)
        knownImageProviders.value = offlineCache.trustedImageProviders(account, sender)
        if (offlineCache.hasRemoteImageAccess(account, folderId, mail.id, senderTrusted.value, mail.uidValidity)) load(false)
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
    val identity = remember(account, mail.mailboxId, mail.id) { Any() }
    val currentIdentity = rememberUpdatedState<Any?>(identity)
    val images = remember(identity) { ReaderImages(account, mail, content, scope, identity, currentIdentity, onError) }
    val loaded = content.value != null
    LaunchedEffect(images, loaded) {
        if (!loaded) return@LaunchedEffect
        try {
            images.restoreAccess()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            onError(cause.safeUiError())
        }
    }
    return images
}
