package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.TeamCalendarFeed

// State delegates used by the team and shared calendar settings screen.
@Composable
fun TeamAndSharedCalendarSettings(sessionRevisionState: State<Long>) {
    // Reading the state through this delegate during composition subscribes the function, so it
    // recomposes whenever the session revision changes.
    val sessionRevision by sessionRevisionState
    // Remembered values survive recomposition but reset when this composable leaves composition;
    // the list starts empty.
    var calendars by remember { mutableStateOf<List<TeamCalendarFeed>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var signedOut by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var colorTargetId by remember { mutableStateOf<String?>(null) }
    var sharingCalendar by remember { mutableStateOf<TeamCalendarFeed?>(null) }
    var reload by remember { mutableStateOf(0) }
    var sharingRevision by remember { mutableStateOf(0) }
    var renamingCalendarId by remember { mutableStateOf<String?>(null) }
}
