package de.teltedex.caldavmail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The icon of the button that closes the settings; its button carries the label. */
@Composable
internal fun closeIcon() {
    Icon(Icons.Filled.Close, contentDescription = null)
}

/** The icon of the button that goes back one settings page; its button carries the label. */
@Composable
internal fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
