/*
 * Draws one row of a time zone list: the zone's label over a smaller line with its id and offset,
 * then a divider. The whole row is one button that ignores clicks while enabled is false, and its
 * handler comes from zoneSelectAction with this zone and onSelect.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice

/** One zone of the time zone list: its name, then id and offset; a click chooses it. */
@Composable
fun ContactTimeZoneChoiceItem(
    zone: ContactTimeZoneChoice,
    enabled: Boolean,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = zoneSelectAction(zone, onSelect))
            .padding(vertical = 6.dp),
    ) {
        Text(zone.label, style = MaterialTheme.typography.bodyMedium)
        // The two parts are joined by a middle dot, so id Europe/Berlin with offset +01:00 reads
        // "Europe/Berlin · +01:00".
        Text("${zone.id} · ${zone.offset}", style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
}
