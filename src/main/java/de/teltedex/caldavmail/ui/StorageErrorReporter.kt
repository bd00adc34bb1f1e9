/*
 * When invoked with true, sets the shared storage status state to the localized storage-error
 * text; false leaves the current value unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal class StorageErrorReporter(
    private val rootI18n: MorgaI18n,
    private val storageStatus: MutableState<String>,
) {
    suspend operator fun invoke(failed: Boolean) {
        if (failed) {
            storageStatus.value = rootI18n.text("outbox.storage_error")
        }
    }
}
