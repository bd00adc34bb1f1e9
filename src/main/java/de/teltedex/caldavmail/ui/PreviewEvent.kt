/*
 * Groups a day number, start text, title, colour and location into one value.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

private data class PreviewEvent(val day: Int, val start: String, val title: String, val color: Color, val location: String)
