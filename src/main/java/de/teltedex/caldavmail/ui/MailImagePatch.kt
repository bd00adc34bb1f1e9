/*
 * Rewrites mail HTML so that image sources can be restored later by a script. Both functions strip
 * HTML comments first and match the same img tags. Because of this, the nth match corresponds to
 * the nth image in the rendered document.
 */
package de.teltedex.caldavmail.ui

import kotlinx.serialization.json.JsonPrimitive

private val mailImageSource = Regex(
    """(?is)(<img\b[^>]*?\ssrc\s*=\s*)(["'])(.*?)\2""",
)

private fun withoutMailComments(document: String): String =
    document.replace(Regex("""(?s)<!--.*?-->"""), "")

internal fun mailImagePatchShape(document: String): String =
    mailImageSource.replace(withoutMailComments(document)) { match ->
        val sequence = match.groupValues[1]
        // Normalises the attribute prefix and empties the value. For example, <img src = 'a.png'>
        // becomes <img src="">.
        sequence.replace(Regex("""(?i)\ssrc\s*=\s*$"""), " src=") + "\"\""
    }

internal fun mailImagePatchScript(document: String, localPrefix: String): String {
    val sources = mailImageSource.findAll(withoutMailComments(document))
        .map { match ->
            val source = match.groupValues[3]
            // Non-local sources become empty strings, which the script skips, so positions stay
            // aligned.
            if (source.startsWith(localPrefix)) source else ""
        }
        .joinToString(separator = ",", prefix = "[", postfix = "]") { JsonPrimitive(it).toString() }
    // The script changes nothing and returns false when the live image count differs from the
    // matched count.
    return """(function(){var sources=$sources,images=document.images;
        if(images.length!==sources.length)return false;
        for(var i=0;i<sources.length;i++){var src=sources[i];if(src&&images[i].getAttribute('src')!==src)images[i].setAttribute('src',src);}
        return true;})()""".trimIndent()
}
