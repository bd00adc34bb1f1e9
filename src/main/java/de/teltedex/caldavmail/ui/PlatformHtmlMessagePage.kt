/*
 * Describes one HTML message page whose HTML and text zoom are built on demand. Pages are not
 * changed in place: withImageProgress and withImageUpdate return copies with a new header or new
 * image update fields. keepsRenderedPage compares a current page with its replacement to decide
 * whether the rendered page can stay.
 */
package de.teltedex.caldavmail.ui

class PlatformHtmlMessagePage(
    val id: String,
    val contentKey: String,
    val reloadKey: String,
    val placeholder: Boolean = false,
    val allowExternalImages: Boolean,
    val readerHeader: PlatformHtmlMessageHeader? = null,
    val buildDocumentTextZoomPercent: () -> Int,
    val buildHtml: () -> String,
    val imageUpdateKey: String? = null,
    val imageUpdateVersion: Int = 0,
    val imageUpdateFinished: Boolean = false,
) {
    /**
     * With no readerHeader the copy also has no header, so the progress is dropped. Example:
     * progress on LOAD_IMAGES with loadImagesLabel null sets that label to progress.label, and the
     * other two labels keep their values.
     */
    fun withImageProgress(progress: ReaderImageActionProgress): PlatformHtmlMessagePage {
        // Labels already set on the header win; otherwise show the progress label on the button it belongs to.
        val updatedHeader = readerHeader?.copy(
            loadImagesLabel = readerHeader.loadImagesLabel ?: progress.label
                .takeIf { progress.action.button == ReaderImageButton.LOAD_IMAGES },
            moreContentLabel = readerHeader.moreContentLabel ?: progress.label
                .takeIf { progress.action.button == ReaderImageButton.MORE_CONTENT },
            trustSenderLabel = readerHeader.trustSenderLabel ?: progress.label
                .takeIf { progress.action.button == ReaderImageButton.TRUST_SENDER },
            imageActionProgress = progress,
        )
        return PlatformHtmlMessagePage(
            id,
            contentKey,
            reloadKey,
            placeholder,
            allowExternalImages,
            updatedHeader,
            buildDocumentTextZoomPercent,
            buildHtml,
            imageUpdateKey,
            imageUpdateVersion,
            imageUpdateFinished,
        )
    }

    /**
     * Header, keys and both builders carry over unchanged.
     */
    fun withImageUpdate(
        owner: String,
        version: Int,
        finished: Boolean,
    ): PlatformHtmlMessagePage =
        PlatformHtmlMessagePage(
            id,
            contentKey,
            reloadKey,
            placeholder,
            allowExternalImages,
            readerHeader,
            buildDocumentTextZoomPercent,
            buildHtml,
            imageUpdateKey = owner,
            imageUpdateVersion = version,
            imageUpdateFinished = finished,
        )

    /**
     * A null update owner on either side matches any owner, so owners "a" and null keep the page,
     * while "a" and "b" do not.
     */
    fun keepsRenderedPage(updated: PlatformHtmlMessagePage): Boolean =
        reloadKey == updated.reloadKey &&
            placeholder == updated.placeholder &&
            (imageUpdateKey == null || updated.imageUpdateKey == null || imageUpdateKey == updated.imageUpdateKey)
}
