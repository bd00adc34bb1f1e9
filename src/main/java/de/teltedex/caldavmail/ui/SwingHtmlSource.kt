/*
 * Bundles HTML markup with its embedded images, looked up by string key.
 */
package de.teltedex.caldavmail.ui

internal class SwingHtmlSource(val html: String, val images: Map<String, SwingEmbeddedImage>)
