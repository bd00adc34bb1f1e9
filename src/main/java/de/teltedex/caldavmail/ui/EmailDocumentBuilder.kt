/*
 * Stores HTML, image permission and text scale, forwarding them unchanged to
 * prepareDesktopEmailDocument when built.
 */
package de.teltedex.caldavmail.ui

internal class EmailDocumentBuilder(
    private val html: String,
    private val allowExternalImages: Boolean,
    private val textScalePercent: Int,
) {
    fun build(): String =
        prepareDesktopEmailDocument(html, allowExternalImages, textScalePercent)
}
