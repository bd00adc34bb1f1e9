/*
 * Confirms the time zone chosen in a dialog through confirmUserTimeZone, closes the dialog when
 * that returns true, and otherwise writes a localized message into the error state. The busy flag
 * is cleared on every outcome, including failures.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.UserTimeZoneSetting
import de.teltedex.caldavmail.domain.confirmUserTimeZone

import java.util.concurrent.CancellationException

/** Confirms the user-selected time zone and dismisses the dialog on success. */
suspend fun confirmUserTimeZoneSelection(
    store: PreferencesStore,
    setting: UserTimeZoneSetting,
    onDismiss: () -> Unit,
    i18n: MorgaI18n,
    selectedId: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        if (confirmUserTimeZone(store, setting, selectedId.value)) {
            onDismiss()
        } else {
            // A false result leaves the dialog open.
            error.value = i18n.text("settings.user_time_zone_changed")
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates and is not shown as an error.
        throw e
    } catch (e: Exception) {
        // Messages starting with settings.user_time_zone_ are used as translation keys. Any other
        // failure goes through safeUiError.
        error.value = e.message?.takeIf { it.startsWith("settings.user_time_zone_") }?.let(i18n::text) ?: safeUiError(e)
    } finally {
        busy.value = false
    }
}
