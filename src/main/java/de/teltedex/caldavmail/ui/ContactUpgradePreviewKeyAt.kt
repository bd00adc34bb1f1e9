package de.teltedex.caldavmail.ui

/** Key block for [ContactUpgradePreview]'s `items(...)` call, resolved by index. */
internal class ContactUpgradePreviewKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Reads the item at the index on each call, so the list must not shrink below the count passed
     * to items(...).
     */
    override fun invoke(index: Int): Any = key(items[index])
}
