/*
 * Holds an image source string and decodes it only on first access.
 */
package de.teltedex.caldavmail.ui

import java.awt.Image

internal class SwingEmbeddedImage(val source: String) {
    val image: Image? by lazy { decodeSwingEmbeddedImage(source) }
}
