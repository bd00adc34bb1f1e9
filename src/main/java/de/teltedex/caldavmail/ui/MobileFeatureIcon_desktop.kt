/*
 * On desktop, these return no painter for any section or action, so callers always get null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

import de.teltedex.caldavmail.domain.AppSection

@Composable
fun platformMobileFeaturePainter(section: AppSection): Painter? = null

@Composable
fun platformMobileActionPainter(action: MobileActionArtwork): Painter? = null
