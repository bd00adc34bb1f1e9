package de.teltedex.caldavmail.ui

/** Content-type block for [ContactUpgradePreview]'s `items(...)` call, resolved by index. */
internal class ContactUpgradePreviewContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within the list passed at construction; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
