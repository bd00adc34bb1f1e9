package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException

internal const val MobileSwitcherVisibilityKey = "mobile-floating-workspace-switcher"

/**
 * Remembers the mobile workspace switcher's visibility, loading it from
 * [store] and persisting every change; load and save failures are reported
 * through [onLoadFailure] and [onSaveFailure] instead of crashing.
 */
@Composable
internal fun rememberMobileSwitcherVisibility(
    store: PreferencesStore,
    onLoadFailure: (Exception) -> Unit = {},
    onSaveFailure: (Exception) -> Unit = {},
): MutableState<Boolean?> {
    // Null means not loaded yet; callers should not render the switcher until it is set.
    val visible = remember { mutableStateOf<Boolean?>(null) }
    val currentOnLoadFailure = rememberUpdatedState(onLoadFailure)
    val currentOnSaveFailure = rememberUpdatedState(onSaveFailure)
    LaunchedEffect(store) {
        // Fall back to visible and report through the hook when loading fails.
        var persisted = try {
            // Any stored value other than "false", including null or a missing entry, counts as
            // visible, so only an explicit hide persists.
            store.loadUiValue(MobileSwitcherVisibilityKey) != "false"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentOnLoadFailure.value.invoke(error)
            true
        }
        // A value set by the caller before loading finished wins over the stored one and is then
        // saved by the collector.
        if (visible.value == null) visible.value = persisted
        snapshotFlow { visible.value }.collect { value ->
            if (value != null && value != persisted) {
                try {
                    store.saveUiValue(MobileSwitcherVisibilityKey, value.toString())
                    // Updated only after a successful save, so a failed write is retried on the
                    // next change.
                    persisted = value
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    currentOnSaveFailure.value.invoke(error)
                }
            }
        }
    }
    return visible
}
