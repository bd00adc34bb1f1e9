/*
 * Builds preview text for one note element, using the page's checklist setting and the image
 * string given at construction.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement

internal class PageSnippetFormatter(
    private val page: NoteDocument,
    private val image: String,
) : (NoteElement) -> CharSequence {
    /**
     * Text is cut to its first 240 characters before the preview is built, and shorter text passes
     * through whole.
     */
    override fun invoke(element: NoteElement): CharSequence = noteElementPreview(
        element.copy(text = element.text.take(240)),
        page.checklist,
        image,
    )
}
