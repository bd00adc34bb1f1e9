package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours are ARGB longs with alpha 0xFF, so every one is fully opaque.
 */
object MorgaAppearance {
    val Ink = Color(0xFF102F4C)
    val HeaderBlue = Color(0xFF1F6DC8)
    val Blue = Color(0xFF175BC1)
    val Cyan = Color(0xFF19BCE5)
    val Gold = Color(0xFFF2CA6B)
    val Paper = Color(0xFFFFFCF5)
    val Background = Color(0xFFF2F5F9)
    val Line = Color(0xFFDCE3EC)
    val Selected = Color(0xFFEAF2FF)
    val Muted = Color(0xFF50647B)
    val Danger = Color(0xFFAB3038)
}
