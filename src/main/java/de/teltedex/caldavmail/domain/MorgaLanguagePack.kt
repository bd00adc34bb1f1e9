package de.teltedex.caldavmail.domain

/** Selectable UI language pack. */
data class MorgaLanguagePack(
    val code: String,
    val label: String,
    val flag: String = "",
    val direction: String = "ltr"
)
