/*
 * Describes one utility window: its id, title and composable content, which receives a close
 * callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

/**
 * MailWindows.open skips a request whose id is already listed, whatever its title or content.
 */
data class MailWindowRequest(
    val id: String,
    val title: String,
    val content: @Composable (onClose: () -> Unit) -> Unit,
)
