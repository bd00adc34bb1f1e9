package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours are ARGB longs with alpha 0xFF, so every one is fully opaque.
 */
object MorgaAppearance {
    val ink = Color(0xFF102F4C)
    val headerBlue = Color(0xFF1F6DC8)
    val blue = Color(0xFF175BC1)
    val cyan = Color(0xFF19BCE5)
    val gold = Color(0xFFF2CA6B)
    val paper = Color(0xFFFFFCF5)
    val background = Color(0xFFF2F5F9)
    val line = Color(0xFFDCE3EC)
    val selected = Color(0xFFEAF2FF)
    val muted = Color(0xFF50647B)
    val danger = Color(0xFFAB3038)
}
