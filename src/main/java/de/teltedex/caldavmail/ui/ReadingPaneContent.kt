/*
 * Loads the message shown in a reading pane, first from the offline cache or from content already
 * held, and then, if that content is incomplete, either from the server or by fetching only its
 * remote images. Sender and provider trust are read from the cache and pushed into Compose state
 * and callbacks before any network work starts. Partial image results reach the pane through
 * imageProgressCallback. The final content is saved to the cache before it replaces the pane
 * state. Before publishing, the code checks that the scope is active and that the pane still holds
 * the same reader identity, so results for a mail the user has left are dropped.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.hasRemoteImageAccess
import de.teltedex.caldavmail.domain.loadWithRemoteImages
import de.teltedex.caldavmail.domain.needsCalendarReparse
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Requires mail.mailboxId to be non-null, because each checkNotNull throws IllegalStateException
 * otherwise. Results go only into the passed states and callbacks, never into a return value.
 */
internal suspend fun loadReadingPaneContent(
    offlineCache: OfflineCache,
    account: AccountDraft,
    mail: PreviewMail,
    preloadedContent: LoadedMessageContent?,
    scope: CoroutineScope,
    readerIdentity: Any?,
    onKnownImageProviders: (senderAddress: String, providers: Set<String>) -> Unit,
    onImageAccessAvailable: (mailId: String, available: Boolean) -> Unit,
    onContentAvailable: (mailId: String, content: LoadedMessageContent) -> Unit,
    i18n: MorgaI18n,
    messageContentReader: AccountMessageContentReader,
    autoImageProgress: Ref.BooleanRef,
    desktop: Boolean,
    onImagesReloaded: (String) -> Unit,
    contentState: MutableState<LoadedMessageContent?>,
    currentReaderIdentity: State<Any?>,
    imageSenderTrusted: MutableState<Boolean>,
    knownImageProvidersState: MutableState<Set<String>>,
    loadExternalImages: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    contentError: MutableState<String?>,
    imageAction: MutableState<ReaderImageAction?>,
    readerUiContext: CoroutineContext,
    imageProgressClock: Array<TimeMark?>,
    imageUpdateFinished: MutableState<Boolean>,
    imageUpdateVersion: MutableState<Int>,
    cacheWarning: MutableState<String?>,
    imageReloadRevision: MutableState<Int>,
) {
    val cached = offlineCache.loadMessage(account, checkNotNull(mail.mailboxId), mail.id, mail.uidValidity)
    // Prefer the disk cache, then the content already shown in the pane, then
    // the preloaded content.
    val immediateContent = cached ?: contentState.value ?: preloadedContent
    val senderAddress = normalizeEmailAddress(mail.senderAddress)
    // Trust is looked up by the normalized address, which is also the key handed to
    // onKnownImageProviders.
    val senderTrustedForImages = senderAddress in offlineCache.trustedImageSenders(account)
    val trustedProvidersForSender = offlineCache.trustedImageProviders(account, senderAddress)
    val requestedProviders = explicitlyLoadedImageDomains(immediateContent?.html.orEmpty())
    // For example, if the sender trusts provider domain a, the HTML has an image from a, and a is
    // not in requestedProviders, this is true. That forces a fetch even when the body is otherwise
    // complete.
    val hasUnloadedTrustedProviderImages = immediateContent != null &&
        remoteImageProviders(immediateContent.html).any { provider ->
            provider.domain in trustedProvidersForSender && provider.domain !in requestedProviders
        }
    val imagesAllowed = offlineCache.hasRemoteImageAccess(
        account = account,
        mailboxId = checkNotNull(mail.mailboxId),
        messageUid = mail.id,
        senderTrusted = senderTrustedForImages,
        uidValidity = mail.uidValidity,
    )
    scope.ensureActive()
    // Identities are compared by reference. If the pane switched to another reader during the
    // cache reads, nothing is published.
    if (currentReaderIdentity.value !== readerIdentity) return

    imageSenderTrusted.value = senderTrustedForImages
    knownImageProvidersState.value = trustedProvidersForSender
    onKnownImageProviders(senderAddress, trustedProvidersForSender)
    loadExternalImages.value = imagesAllowed
    onImageAccessAvailable(mail.id, imagesAllowed)

    // Set when only the remote images of the shown content need loading.
    var imageOnlyContent: LoadedMessageContent? = null
    if (immediateContent != null) {
        contentState.value = immediateContent
        onContentAvailable(mail.id, immediateContent)
        loading.value = false
        // Blank text together with HTML that has nothing renderable means the stored body is
        // effectively empty.
        val emptyBodyNeedsRemoteBodyLoad =
            immediateContent.text.isBlank() && !emailHtmlHasRenderableContent(immediateContent.html)
        val calendarNeedsUidReparse = immediateContent.needsCalendarReparse()
        val legacyDecodedBodyNeedsRemoteBodyLoad =
            !immediateContent.html.isBlank() && !emailHtmlHasRenderableContent(immediateContent.html)
        // Any one of these reasons forces a full remote load instead of an image-only fetch.
        val renderableContentNeedsRemoteBodyLoad =
            calendarNeedsUidReparse ||
                immediateContent.headers == null ||
                emptyBodyNeedsRemoteBodyLoad ||
                legacyDecodedBodyNeedsRemoteBodyLoad ||
                !platformHtmlResourcesAvailable(immediateContent.html)
        // Content counts as complete only when the body needs no reload and no trusted provider
        // image is pending. In addition, images must be disallowed, or the HTML must have no
        // remote images, or it must already carry the sender remote image policy marker.
        val alreadyComplete = !renderableContentNeedsRemoteBodyLoad &&
            !hasUnloadedTrustedProviderImages &&
            (!imagesAllowed ||
                !containsRemoteImages(immediateContent.html) ||
                immediateContent.html.contains(senderRemoteImagePolicyMarker))
        if (alreadyComplete) return
        // The body is usable and only images are missing, so the shown content is kept and just
        // its images are fetched.
        if (!renderableContentNeedsRemoteBodyLoad) {
            imageOnlyContent = immediateContent
        }
        // Content is already visible at this point, and loading is raised again only to show that
        // the fetch is still running.
        loading.value = true
    }

    // Without a known UIDVALIDITY the message cannot be fetched; ask for a
    // folder refresh if nothing can be shown.
    if (mail.uidValidity <= 0L) {
        if (immediateContent == null) {
            contentError.value = i18n.text("mail.refresh_folder_to_open")
        }
        return
    }

    // Every partial result from image loading is routed through imageProgressCallback with the
    // same reader identity, so progress for a stale pane is not applied.
    val progressCallback: suspend (LoadedMessageContent) -> Unit = { partial -> imageProgressCallback(
        partial = partial,
        imagesAllowed = imagesAllowed,
        autoImageProgress = autoImageProgress,
        imageAction = imageAction,
        readerUiContext = readerUiContext,
        readerIdentity = readerIdentity,
        imageProgressClock = imageProgressClock,
        currentReaderIdentity = currentReaderIdentity,
        content = contentState,
        loadExternalImages = loadExternalImages,
        loading = loading,
        imageUpdateFinished = imageUpdateFinished,
        imageUpdateVersion = imageUpdateVersion,
    ) }
    // A full load hands raw server data to onlineContent, while an image-only load starts from the
    // shown content. Both also allow images from requested and trusted provider domains.
    val content = if (imageOnlyContent == null) {
        messageContentReader.loadWithRemoteImages(
            account = account,
            mailboxId = checkNotNull(mail.mailboxId),
            uid = mail.id,
            allowRemoteImages = imagesAllowed,
            explicitRemoteImageProviders = requestedProviders + trustedProvidersForSender,
            uidValidity = mail.uidValidity,
            onlineContentLoader = { raw -> onlineContent(raw, offlineCache, account, mail, cacheWarning) },
            onImageProgress = progressCallback,
        )
    } else {
        messageContentReader.loadRemoteImages(
            content = imageOnlyContent,
            includeSenderImages = imagesAllowed,
            additionalImageDomains = requestedProviders + trustedProvidersForSender,
            onProgress = progressCallback,
        )
    }
    // A failed cache save only sets a warning and the fetched content is still shown. Cancellation
    // is rethrown so the coroutine stops instead of being swallowed.
    try {
        offlineCache.saveMessage(account, checkNotNull(mail.mailboxId), mail.id, content, mail.uidValidity)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cacheFailure: Exception) {
        cacheWarning.value = cacheFailure.safeUiError()
    }
    // The fetch may have taken long, so the scope and reader identity are checked again before the
    // state is replaced.
    scope.ensureActive()
    if (currentReaderIdentity.value !== readerIdentity) return
    contentState.value = content
    // When image progress was applied automatically, the finish flag is set and the version is
    // bumped so observers react even if the flag was already true.
    if (autoImageProgress.element) {
        imageUpdateFinished.value = true
        imageUpdateVersion.value = imageUpdateVersion.value + 1
    }
    onContentAvailable(mail.id, content)
    // Bumping imageReloadRevision and calling onImagesReloaded happens only when trusted provider
    // images were pending. It also needs automatic progress to be off, or a desktop pane, or
    // content with an invitation.
    if (hasUnloadedTrustedProviderImages &&
        (!autoImageProgress.element || desktop || content.invitation != null)
    ) {
        imageReloadRevision.value = imageReloadRevision.value + 1
        onImagesReloaded(mail.id)
    }
}
