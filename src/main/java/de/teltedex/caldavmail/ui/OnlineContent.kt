/*
 * Saves a loaded message into the offline cache. Cancellation propagates, and any other failure
 * becomes a cache warning instead of an error.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache

import java.util.concurrent.CancellationException

/** Speichert die geladene Nachricht im Offline-Cache; Fehler werden als Cache-Warnung gezeigt. */
internal suspend fun onlineContent(
    raw: LoadedMessageContent,
    offlineCache: OfflineCache,
    account: AccountDraft,
    mail: PreviewMail,
    cacheWarning: MutableState<String?>,
) {
    try {
        // When mailboxId is null, checkNotNull throws IllegalStateException, which ends up as a
        // cache warning below.
        offlineCache.saveMessage(account, checkNotNull(mail.mailboxId), mail.id, raw, mail.uidValidity)
    } catch (error: CancellationException) {
        // This catch must come before the Exception catch, so that cancellation is rethrown and
        // not turned into a warning.
        throw error
    } catch (error: Exception) {
        cacheWarning.value = safeUiError(error)
    }
}
