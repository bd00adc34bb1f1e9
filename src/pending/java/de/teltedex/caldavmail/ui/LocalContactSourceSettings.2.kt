package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Helpers of the local contact source settings: run a settings action in a
// coroutine, check the cloud account and pick the source assignment for a
// chosen contact source.
private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    device: DeviceAddressBook,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources>,
    action: suspend () -> Unit
) {
    // A second action while one is running is dropped, not queued.
    if (busy.value) return
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            action()
            reload(device, books, assignments, sources)
        } catch (cancelled: CancellationException) {
            // Cancellation is passed on so it is never shown as an error.
            throw cancelled
        } catch (failed: Exception) {
            // Messages starting with "contacts." are translation keys, such as the one thrown by
            // checkAccount; any other failure goes through contactSyncError.
            error.value = failed.message?.takeIf { key ->
                key.startsWith("contacts.")
            }?.let { key -> i18n.text(key) } ?: contactSyncError(failed, i18n)
            // Reload anyway; only a cancellation of the reload is passed on.
            runCatching { reload(device, books, assignments, sources) }
                .onFailure { reloadFailure ->
                    if (reloadFailure is CancellationException) {
                        throw reloadFailure
                    }
                }
        } finally {
            // Runs on cancellation too, so later actions are not locked out.
            busy.value = false
        }
    }
}

internal suspend fun MorgaCloudController.checkAccount(target: BookSelection) {
    // Local repositories have no account. Otherwise the saved session user must match the
    // repository scope; no saved session fails as well.
    if (target.repository.scope == "local") return
    val current = loadSavedSession()?.userId
    if (current != target.repository.scope) {
        throw IllegalStateException("contacts.exchange_account_changed")
    }
}

private suspend fun List<BookSelection>.sourceAssignment(
    selected: ContactSourceChoice
): SourceAssignment? {
    // The first repository linking the chosen source wins.
    map { it.repository }.distinct().forEach { repository ->
        val linkInBook = repository.configuredContactSourcesForDevice(selected.deviceKey)
            .firstOrNull { it.sourceKey == selected.key }
            ?: return@forEach
        // A link whose book is gone fails at once; later repositories are not searched.
        val book = repository.books()
            .firstOrNull { it.id == linkInBook.bookId }
            ?: throw ContactSourceUnavailable()
        return SourceAssignment(BookSelection(repository, book), linkInBook)
    }
    return null
}
