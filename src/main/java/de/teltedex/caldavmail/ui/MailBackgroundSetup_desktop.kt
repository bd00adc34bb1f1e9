/*
 * Renders nothing and reports the prompt dismissed right after first composition.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun MailBackgroundSetupPrompt(onDismiss: () -> Unit) {
    // The constant key makes this run once, not on every recomposition.
    LaunchedEffect(Unit) { onDismiss() }
}
