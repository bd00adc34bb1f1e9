package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calDavAccountLabel
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers

/**
 * Shows a title and settings block for each of the account's calendars, or nothing when device
 * containers are unsupported.
 */
@Composable
fun DavDeviceCalendarAccountSettings(account: AccountDraft) {
    // Remembered so the containers are looked up once, not on every recomposition.
    val devices = remember { defaultDavDeviceContainers() }
    if (!devices.supported) return

    // Without listed collections, fall back to the account's single calendar URL.
    val calendars = account.calendarCollections.ifEmpty {
        // A blank URL yields an empty list, so no rows are shown.
        account.calendarUrl.takeIf { it.isNotBlank() }?.let {
            listOf(CalendarCollection(it, calDavAccountLabel(account)))
        }.orEmpty()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by account and URL keeps each calendar's composed state with that calendar when
        // the list changes.
        calendars.forEach { calendar ->
            key(account.accountKey(), calendar.url) {
                Text(
                    text = calendar.displayName,
                    style = MaterialTheme.typography.titleSmall
                )
                DavDeviceCalendarSettings(
                    account = account,
                    calendar = calendar
                )
            }
        }
    }
}
