package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the hosted DAV settings of [userId] into the caller's states: the unlock flag first, then
 * the snapshot. A session of another user leaves both states as they are.
 */
internal suspend fun reloadHostedDav(
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    val session = controller.loadFreshSession() ?: return
    // The session may belong to another user by now, so neither state is touched and one account's
    // settings never show under another.
    if (session.userId != userId) return
    davUnlocked.value = controller.isHostedDavUnlocked(session)
    snapshot.value = controller.hostedDavSettings()
}

/**
 * Same reload under a second name.
 */
internal suspend fun reloadHostedDavSettings(
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) = reloadHostedDav(controller, userId, davUnlocked, snapshot)

/** The same reload for a caller whose snapshot state is never empty. */
internal suspend fun hostedDavAccountSettingsReload(
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot>,
) {
    val session = controller.loadFreshSession() ?: return
    if (session.userId != userId) return
    davUnlocked.value = controller.isHostedDavUnlocked(session)
    snapshot.value = controller.hostedDavSettings()
}

/** Runs one hosted DAV action in [scope]: [busy] while it runs, its failure as text in [error]. */
internal fun runHostedDavWork(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // A call while an action runs is ignored, not queued.
    if (busy.value) return
    busy.value = true
    // Cleared before the start, so only the latest run's failure is shown.
    error.value = null
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = safeUiError(e)
        } finally {
            busy.value = false
        }
    }
}
