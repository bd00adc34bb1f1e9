/*
 * Draws a section's desktop navigation icon at its chrome size when the platform supplies a
 * painter, and reports whether anything was drawn.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import de.teltedex.caldavmail.domain.AppSection

@Composable
internal fun DesktopSectionArtwork(section: AppSection): Boolean {
    // A null painter returns false without emitting an Image.
    val painter = platformDesktopSectionPainter(section) ?: return false
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(DesktopChrome.iconSize(section)),
    )
    return true
}
