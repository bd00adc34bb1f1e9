package de.teltedex.caldavmail.ui

// Pending pager update: a swipe is accepted only from the selected page onto one
// of the held pages.
data class DeferredHtmlPagerUpdate(
    val pages: List<PlatformHtmlMessagePage>,
    val selectedPageId: String,
) {
    /**
     * Rejects swipes that start from any page but the selected one, or that land on a page not
     * held.
     */
    fun acceptsSwipe(previousPageId: String, swipedPageId: String): Boolean =
        selectedPageId == previousPageId && pages.any { it.id == swipedPageId }
}
