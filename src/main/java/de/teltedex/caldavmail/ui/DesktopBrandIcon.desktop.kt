/*
 * Shows the bundled morga-icon.png artwork at the default desktop icon size, described as MOrga
 * for accessibility.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable

@Composable
@UiComposable
internal fun PlatformDesktopBrandIcon(modifier: Modifier) {
    Image(
        painter = rememberDesktopArtworkPainter("morga-icon.png"),
        contentDescription = "MOrga",
        modifier = modifier,
    )
}
