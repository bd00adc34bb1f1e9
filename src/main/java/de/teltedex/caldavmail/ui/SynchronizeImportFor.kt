/*
 * Passes the pending-sync state and target book unchanged to synchronizeImport.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal suspend fun synchronizeImportFor(pendingSync: MutableState<BookSelection?>, target: BookSelection) {
    synchronizeImport(pendingSync, target)
}
