/*
 * Turns a vCard's email addresses and phone numbers into up to two icon buttons that start
 * composing a mail or dialing a number. contactChannels pulls the EMAIL and TEL values,
 * ContactActions lays out one button per channel, and each button cleans its own list before
 * showing anything. A button with one usable entry acts on it at once, while several entries open
 * a menu to choose from.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.VCardDocument

/**
 * Reads every EMAIL and TEL property value of the card into the two lists a ContactChannels
 * carries.
 */
fun VCardDocument.contactChannels(): ContactChannels =
    ContactChannels(emails = values("EMAIL"), phones = values("TEL"))

@Composable
fun ContactActions(
    channels: ContactChannels,
    enabled: Boolean,
    onCompose: (String) -> Unit,
    onDial: (String) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each button hides itself when its list has no usable entry, so the row can show zero,
        // one or two buttons.
        ContactActionButton(
            addresses = channels.emails,
            label = tr("mail.address_compose"),
            icon = MorgaIcon.MAIL,
            enabled = enabled,
            onSelect = onCompose
        )
        ContactActionButton(
            addresses = channels.phones,
            label = tr("contacts.call"),
            icon = MorgaIcon.PHONE,
            enabled = enabled,
            onSelect = onDial
        )
    }
}

@Composable
private fun ContactActionButton(
    addresses: List<String>,
    label: String,
    icon: MorgaIcon,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    // Entries are trimmed, blanks dropped and duplicates removed, keeping first order; for example
    // [" a@x ", "a@x", ""] becomes ["a@x"], so a tap calls onSelect directly instead of opening a
    // menu.
    val choices = remember(addresses) {
        addresses
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }
    // Returning here emits no layout at all, so no space is reserved for an empty channel.
    if (choices.isEmpty()) return

    // Keyed on choices so the menu starts closed again whenever the cleaned list changes.
    var expanded by remember(choices) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            // A single address is used directly; several open a menu to pick from.
            onClick = {
                if (choices.size == 1) onSelect(choices.single()) else expanded = true
            },
            enabled = enabled,
            modifier = Modifier
                .size(40.dp)
                .semantics { contentDescription = label }
        ) {
            // Taking LocalContentColor lets the icon follow the enabled or disabled tint that
            // IconButton provides.
            MorgaSymbol(
                icon = icon,
                color = LocalContentColor.current,
                modifier = Modifier.size(20.dp)
            )
        }
        // Height is capped at 280dp so a long list stays a bounded menu.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 280.dp)
        ) {
            // Each item closes the menu before handing its value to the callback.
            choices.forEach { value ->
                DropdownMenuItem(
                    text = { Text(value) },
                    onClick = {
                        expanded = false
                        onSelect(value)
                    }
                )
            }
        }
    }
}
