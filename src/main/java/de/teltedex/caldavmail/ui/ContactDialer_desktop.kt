/*
 * Gives composables a remembered dialer that opens a number as a tel URI on the desktop.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.Desktop
import java.net.URI

@Composable
fun rememberContactDialer(): (String) -> Unit = remember {
    { number: String ->
        Desktop.getDesktop().browse(URI("tel", number, null))
    }
}
