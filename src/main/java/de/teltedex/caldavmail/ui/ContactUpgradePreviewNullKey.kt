package de.teltedex.caldavmail.ui

/** Default content-type block for [ContactUpgradePreview]'s `items(...)` call. */
internal object ContactUpgradePreviewNullKey : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all rows share one type and can be reused for one
     * another.
     */
    override fun invoke(it: Any?): Nothing? = null
}
