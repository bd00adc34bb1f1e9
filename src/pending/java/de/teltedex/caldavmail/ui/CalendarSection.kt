package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore

/** The CALENDAR section of CalDavMailApp: the workspace over the stored accounts and the shared calendar store. */
@Composable
internal fun CalendarSection() {
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    var accounts by remember { mutableStateOf(emptyList<AccountDraft>()) }
    LaunchedEffect(Unit) { accounts = defaultAccountStore().list() }
    CalendarWorkspace(accounts, store, reader)
}
