/*
 * Reloads a message body with external images allowed, optionally trusting the sender first, and
 * publishes the result to the reader's Compose state. A missing or blank cached body is fetched
 * again in full. Otherwise only the images are loaded, and partial results pass through
 * reloadImagesRefresh. The result is always saved to the offline cache. UI state and callbacks
 * change only while the scope is active and the reader still shows the same readerIdentity.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache

import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun reloadImagesLoad(
  trustSender: Boolean,
  offlineCache: OfflineCache,
  imageAccount: AccountDraft,
  imageSender: String,
  readerIdentity: Any,
  onImageSenderTrusted: (String) -> Unit,
  folderId: String,
  mail: PreviewMail,
  additionalDomain: String?,
  messageContentReader: AccountMessageContentReader,
  scope: CoroutineScope,
  onContentAvailable: (String, LoadedMessageContent?) -> Unit,
  onImageAccessAvailable: (String, Boolean) -> Unit,
  desktop: Boolean,
  onImagesReloaded: (String) -> Unit,
  currentReaderIdentity: State<Any?>,
  imageSenderTrusted: MutableState<Boolean>,
  content: MutableState<LoadedMessageContent?>,
  knownImageProviders: MutableState<Set<String>>,
  readerUiContext: CoroutineContext,
  imageProgressClock: Array<TimeMark?>,
  loadExternalImages: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  imageUpdateFinished: MutableState<Boolean>,
  imageUpdateVersion: MutableState<Int>,
  imageReloadRevision: MutableState<Int>,
) {
  // Trust is stored even if the reader has moved on; only the visible flag and the callback depend
  // on the identity check.
  if (trustSender) {
    offlineCache.trustImageSender(imageAccount, imageSender)
    if (currentReaderIdentity.value === readerIdentity) {
      imageSenderTrusted.value = true
      onImageSenderTrusted(imageSender)
    }
  }
  // Falls back to the in-memory content when the cache has no entry for this message id and uid
  // validity.
  val cached = offlineCache.loadMessage(imageAccount, folderId, mail.id, mail.uidValidity)
    ?: content.value
  val html = cached?.html.orEmpty()
  // Allowed domains combine those already named in the cached HTML, the providers known so far and
  // the optional extra domain.
  val approvedDomains = explicitlyLoadedImageDomains(html) +
      knownImageProviders.value +
      listOfNotNull(additionalDomain)
  val refreshed =
    // Without a usable cached body the whole message has to be fetched again.
    if (cached == null || cached.html.isBlank()) {
      // A fresh load with the images allowed; its images come in one step.
      messageContentReader.load(imageAccount, folderId, mail.id, true, approvedDomains, mail.uidValidity)
    } else {
      // Each partial result is forwarded for progress publishing while the remaining images are
      // still loading.
      messageContentReader.loadRemoteImages(
        cached,
        true,
        approvedDomains,
        { partial ->
          reloadImagesRefresh(
            partial = partial,
            readerUiContext = readerUiContext,
            readerIdentity = readerIdentity,
            imageProgressClock = imageProgressClock,
            currentReaderIdentity = currentReaderIdentity,
            content = content,
            loadExternalImages = loadExternalImages,
            loading = loading,
            imageUpdateFinished = imageUpdateFinished,
            imageUpdateVersion = imageUpdateVersion,
          )
        },
      )
    }

  offlineCache.saveMessage(imageAccount, folderId, mail.id, refreshed, mail.uidValidity)
  // The per-message image approval is recorded only when the sender was not trusted in this call.
  if (!trustSender) {
    offlineCache.markMessageImagesLoaded(imageAccount, folderId, mail.id, mail.uidValidity)
  }
  // Throws if the scope was cancelled, so a cancelled load writes no reader state.
  scope.ensureActive()
  // A different identity means the reader now shows something else, so its state is left alone.
  if (currentReaderIdentity.value !== readerIdentity) return
  content.value = refreshed
  imageUpdateFinished.value = true
  imageUpdateVersion.value++
  onContentAvailable(mail.id, refreshed)
  onImageAccessAvailable(mail.id, true)
  loadExternalImages.value = true
  // Only desktop readers or messages carrying an invitation get the extra reload revision and
  // notification.
  if (desktop || refreshed.invitation != null) {
    imageReloadRevision.value++
    onImagesReloaded(mail.id)
  }
}
