package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.OfflineCache
import java.util.concurrent.CancellationException

/**
 * Trusts [domain] as an image provider for [imageSender]. The updated provider
 * set is only published while the visible reader is still [readerIdentity].
 */
internal suspend fun refreshReaderImageProviders(
    cache: OfflineCache,
    imageAccount: AccountDraft,
    imageSender: String,
    domain: String,
    readerIdentity: Any,
    onKnownImageProviders: (String, Set<String>) -> Unit,
    onImagesReloaded: (String) -> Unit,
    mail: PreviewMail,
    currentReaderIdentity: State<Any?>,
    knownImageProviders: MutableState<Set<String>>,
    imageReloadRevision: MutableState<Int>,
    commandFeedback: MutableState<String?>,
    imageAction: MutableState<ReaderImageAction?>,
) {
    // Trusting and reading back happen before the identity check, so the acceptance is persisted
    // for the sender even when the reader has changed meanwhile.
    try {
        cache.trustImageProvider(imageAccount, imageSender, domain)
        val updatedProviders = cache.trustedImageProviders(imageAccount, imageSender)

        // Once the visible reader has changed, the provider acceptance is
        // still persisted for its sender but must not mutate or reload the
        // message now in view.
        if (currentReaderIdentity.value === readerIdentity) {
            knownImageProviders.value = updatedProviders
            onKnownImageProviders(imageSender, updatedProviders)
            // Bumping the revision forces the visible message to reload its images with the new
            // provider set.
            imageReloadRevision.value += 1
            onImagesReloaded(mail.id)
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled instead of reporting
        // it as a UI error.
        throw cancellation
    } catch (exception: Exception) {
        commandFeedback.value = exception.safeUiError()
    } finally {
        // The pending image action is cleared on every path, including failure and cancellation.
        imageAction.value = null
    }
}
