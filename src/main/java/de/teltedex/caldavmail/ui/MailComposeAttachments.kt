/*
 * Shows the compose-screen attachment icon button. Its accessibility description comes from the
 * translated label, and the icon is blue when enabled and muted when disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun MailComposeAttachmentButton(enabled: Boolean, onClick: () -> Unit) {
    val attachmentLabel = tr("calendar.add_attachment")
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = attachmentLabel },
    ) {
        // The tint follows the enabled state, so a disabled button looks inactive as well as
        // ignoring taps.
        MorgaSymbol(
            MorgaIcon.ATTACHMENT,
            if (enabled) MorgaAppearance.blue else MorgaAppearance.muted,
            Modifier.size(24.dp),
        )
    }
}
