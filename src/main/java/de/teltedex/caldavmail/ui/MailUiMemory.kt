/*
 * Keeps UI memory that outlives single screens: the settings tab with a revision counter that
 * rejects late restores, calendar header values, and per-account recent transfer folders kept
 * newest first.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.remapFolderPaths

// Process-wide Compose state for UI selections and recently used transfer folders.
internal object MailUiMemory {
    var lastSettingsTab by mutableStateOf(SettingsTab.MORGA)
        private set
    /**
     * Plain field rather than Compose state, so changing it never triggers recomposition; it only
     * lets restoreSettingsTab detect a newer selection.
     */
    var settingsTabRevision: Long = 0L
        private set

    var calendarRangeTitle: String by mutableStateOf("")
    var calendarWeekTitle: String by mutableStateOf("")
    var calendarFavoritesHeightPx: Int by mutableStateOf(0)

    private val recentTransferFoldersByAccount = mutableStateMapOf<String, List<String>>()

    fun selectSettingsTab(tab: SettingsTab) {
        settingsTabRevision += 1L
        lastSettingsTab = tab
    }

    /**
     * Applies only if selectSettingsTab has not run since the caller read the revision: read 0,
     * user picks a tab (now 1), restore with 0 is dropped. Null or unknown names fall back to
     * MORGA.
     */
    fun restoreSettingsTab(value: String?, revision: Long) {
        if (revision != settingsTabRevision) return
        lastSettingsTab = when (value) {
            // A stored "SHARING" value restores the calendar tab.
            "SHARING" -> SettingsTab.CALENDAR
            else -> SettingsTab.entries.firstOrNull { it.name == value } ?: SettingsTab.MORGA
        }
    }

    fun recentTransferFolders(accountKey: String): List<String> =
        recentTransferFoldersByAccount[accountKey].orEmpty()

    fun rememberTransferFolder(accountKey: String, folderId: String) {
        // The local outbox is never remembered as a transfer target.
        if (accountKey.isBlank() || folderId == "morga-local-outbox") return
        // Newest first, duplicates dropped after their first position, capped at three: [a, b, c]
        // plus b gives [b, a, c].
        recentTransferFoldersByAccount[accountKey] = buildList {
            add(folderId)
            addAll(recentTransferFolders(accountKey))
        }.distinct().take(3)
    }

    fun updateRecentTransferFolders(request: MailFolderRequest) {
        // Accounts with nothing remembered are left without an entry.
        val recent = recentTransferFoldersByAccount[request.accountKey] ?: return
        recentTransferFoldersByAccount[request.accountKey] = recent.remapFolderPaths(request)
    }
}
