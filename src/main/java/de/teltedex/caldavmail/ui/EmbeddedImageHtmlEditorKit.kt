/*
 * Renders images looked up in a map keyed by src string, or carried in data:image/ URIs, inside a
 * Swing HTML view. On serialization it puts back each image's stored source. getViewFactory
 * chooses a view per element and passes other elements to the standard factory. write runs the
 * superclass serializer into a buffer and then replaces the keys.
 */
package de.teltedex.caldavmail.ui

import java.io.StringWriter
import java.io.Writer
import javax.swing.text.Document
import javax.swing.text.LabelView
import javax.swing.text.StyleConstants
import javax.swing.text.View
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLEditorKit

internal class EmbeddedImageHtmlEditorKit(
    private val embeddedImagesOnly: Boolean,
    private val images: Map<String, SwingEmbeddedImage>,
) : HTMLEditorKit() {
    private val fallback = HTMLFactory()

    override fun write(
        out: Writer,
        document: Document,
        position: Int,
        length: Int,
    ) {
        // With no mapped images there is nothing to replace, so output is written directly without
        // buffering.
        if (images.isEmpty()) {
            super.write(out, document, position, length)
            return
        }
        val serialized = StringWriter()
        super.write(serialized, document, position, length)
        // Unknown keys are left as they are.
        out.write(
            Regex("morga-embedded:[0-9a-f-]{36}").replace(serialized.toString()) { match ->
                images[match.value]?.source ?: match.value
            },
        )
    }

    override fun getViewFactory(): ViewFactory = ViewFactory { element ->
        val attributes = element.attributes
        val tag = attributes.getAttribute(StyleConstants.NameAttribute)
        val source = attributes.getAttribute(HTML.Attribute.SRC) as? String
        when {
            tag == HTML.Tag.IMG &&
                source != null && images.containsKey(source) ->
                EmbeddedImageView(element, images.getValue(source).image)
            tag == HTML.Tag.IMG &&
                source != null && source.startsWith("data:image/", ignoreCase = true) ->
                EmbeddedImageView(element, decodeSwingEmbeddedImage(source))
            // In this mode other images render as a LabelView instead of the default factory's
            // image view.
            tag == HTML.Tag.IMG && embeddedImagesOnly -> LabelView(element)
            else -> fallback.create(element)
        }
    }
}
