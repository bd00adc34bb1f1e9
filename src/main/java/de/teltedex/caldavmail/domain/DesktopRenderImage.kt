/*
 * Pairs an image MIME type with an input stream of its data.
 */
package de.teltedex.caldavmail.domain

import java.io.InputStream

data class DesktopRenderImage(
    val mimeType: String,
    val input: InputStream,
)
