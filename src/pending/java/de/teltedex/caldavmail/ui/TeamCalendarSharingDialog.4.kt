package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun TeamCalendarContactPicker(
    selectedAddress: String?,
    enabled: Boolean,
    onSelectedAddressChange: (String?) -> Unit
) {
    val contactGateway = remember { defaultContactSuggestionGateway() }
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<ContactSuggestion>>(emptyList()) }
    var permissionResolved by remember { mutableStateOf(false) }

    // Debounced contact search once the trimmed query has at least two characters.
    LaunchedEffect(open, query, permissionResolved) {
        // Clears old results at once, so suggestions for a previous query never show during the
        // new wait.
        suggestions = emptyList()
        if (open && query.trim().length >= 2) {
            // A key change within 160 ms cancels this wait, so only a pause in typing reaches the
            // gateway. The untrimmed query is what gets sent.
            delay(160)
            suggestions = try {
                contactGateway.search(query)
            } catch (error: CancellationException) {
                // Each new key value cancels the running effect. Rethrowing lets that cancellation
                // end the delay or search instead of being caught and turned into an empty list.
                throw error
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    if (selectedAddress != null) {
        Text(selectedAddress, style = MaterialTheme.typography.titleSmall)
        // Resets the query so the next open starts empty.
        TextButton(onClick = { onSelectedAddressChange(null); query = "" }, enabled = enabled) {
            Text("Remove")
        }
    } else if (open) {
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Contact") },
            singleLine = true
        )
        // Only suggestions whose trimmed address passes the check are listed, and the trimmed form
        // is what gets selected.
        suggestions.filter { isTeamCalendarContactAddress(it.emailAddress.trim()) }.forEach { contact ->
            TextButton({ onSelectedAddressChange(contact.emailAddress.trim()); open = false }, enabled = enabled) {
                ContactRowContent(contact)
            }
        }
        if (isTeamCalendarContactAddress(query.trim())) {
            TextButton({ onSelectedAddressChange(query.trim()); open = false }, enabled = enabled) {
                Text("Use this address")
            }
        }
    } else {
        OutlinedButton({
            if (permissionResolved) {
                open = true
            } else {
                // The first tap runs one throwaway search and ignores any failure before opening.
                // Setting permissionResolved afterwards skips this on later taps, and since it is
                // an effect key, the change also restarts the search.
                scope.launch { runCatching { contactGateway.search("", 0) }; permissionResolved = true; open = true }
            }
        }, enabled = enabled) { Text("Choose contact") }
    }
}

@Composable
private fun RowScope.ContactRowContent(contact: ContactSuggestion) {
    val photo = rememberEventContactPhoto(contact.emailAddress)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (photo != null) Image(photo, contact.displayName, Modifier.size(32.dp).clip(CircleShape))
        else Box(Modifier.size(32.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) { Text(contact.displayName.firstOrNull()?.uppercase() ?: "?") }
        Spacer(Modifier.width(8.dp))
        Column {
            Text(contact.displayName, Modifier.testTag("team_calendar_contact_name"), maxLines = 1)
            Text(contact.emailAddress, Modifier.testTag("team_calendar_contact_address"), maxLines = 1)
        }
    }
}
