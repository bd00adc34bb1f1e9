package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultConnectionTester
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The CALENDAR section of CalDavMailApp: the workspace over the stored accounts and the shared
 * calendar store, and the dialog that connects a CalDAV account with its calendars.
 */
@Composable
internal fun CalendarSection(onOpenNotes: () -> Unit = {}) {
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf(emptyList<AccountDraft>()) }
    var adding by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { accounts = defaultAccountStore().list() }
    Column {
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
        CalendarWorkspace(
            accounts, store, reader,
            onAddAccount = { adding = true },
            onOpenNotes = onOpenNotes,
        )
    }
    if (adding) {
        CalendarAccountAddDialog(
            remember { defaultConnectionTester() },
            remember { defaultCalendarDiscovery() },
            onDismiss = { adding = false },
            onCreate = { draft ->
                scope.launch {
                    try {
                        defaultAccountStore().save(draft)
                        accounts = defaultAccountStore().list()
                        problem = null
                        adding = false
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        problem = safeUiError(error)
                    }
                }
            },
        )
    }
}
