package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Each option is observable Compose state, so changing it recomposes the mail list.
 */
internal class MailListOptions {
    var attachmentsOnly by mutableStateOf(false)
    var sort by mutableStateOf(DesktopMailSort())
    var accountSearch by mutableStateOf<MailAccountSearchRequest?>(null)
}
