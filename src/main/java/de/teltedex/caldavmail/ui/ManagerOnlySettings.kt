package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The administration tab of a manager: the role, and that the settings here need an administrator. */
@Composable
fun ManagerOnlySettings() {
    // The tab shows only text, the role and the notice that settings here need an administrator,
    // with nothing a manager could change.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("admin.role_manager"), style = MaterialTheme.typography.titleMedium)
        Text(tr("admin.forbidden"), style = MaterialTheme.typography.bodySmall)
    }
}
