package de.teltedex.caldavmail.ui

/**
 * Identifies a prepared document by its HTML, image policy and text scale.
 */
internal data class DesktopPreparedDocumentKey(
    val html: String,
    val allowExternalImages: Boolean,
    val textScalePercent: Int,
)
