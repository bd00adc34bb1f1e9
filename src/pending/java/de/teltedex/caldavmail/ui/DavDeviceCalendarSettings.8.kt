package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice

// Body of the activation dialog's scrollable column: lists the owner radio buttons or,
// when the identity has no mailbox addresses, the unknown-owner checkbox, followed by
// the rights notice when the calendar is not permitted.
@Composable
private fun ActivationDialogContent(
    choice: DavDeviceCalendarActivationChoice,
    permitted: Boolean,
    busy: Boolean,
    ownerState: MutableState<String>,
    unknownState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("dav_device.initial_copy"))
        Text(tr("dav_device.owner"))
        // Sorting gives the radio buttons a case-sensitive alphabetical order, whatever order the
        // identity holds its addresses in; with no addresses nothing is drawn here.
        choice.identity.mailboxAddresses.sorted().forEach { address ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every control here is disabled while busy is true, so the choice cannot change
                // then.
                RadioButton(
                    selected = activationDialogOwner(ownerState) == address,
                    onClick = { activationDialogSelectOwner(address, ownerState) },
                    enabled = !busy,
                )
                Text(address)
            }
        }
        // Shown only when no radio button exists, so the owner radios and the unknown-owner
        // checkbox never appear together.
        if (choice.identity.mailboxAddresses.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = activationDialogUnknown(unknownState),
                    onCheckedChange = { setActivationDialogUnknown(unknownState, it) },
                    enabled = !busy,
                )
                Text(tr("dav_device.owner_unknown"))
            }
        }
        // The notice only informs; it does not disable the controls above.
        if (!permitted) {
            Text(
                text = tr("dav_device.rights"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
