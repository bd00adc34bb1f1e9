/*
 * Holds one retained lease for a composition and releases it when closed, forgotten or abandoned;
 * update swaps to another document's lease only when the URL differs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.RememberObserver

/** Keeps an externally controlled native viewer document alive while one composition reference exists. */
internal class DesktopReaderDocumentAnchor(document: DesktopRenderDocumentLease) :
    AutoCloseable, RememberObserver {
    private var current = document.retain()
    private var closed = false

    @Synchronized
    fun update(document: DesktopRenderDocumentLease) {
        if (closed || current.url == document.url) return
        // Retaining the new lease before closing the old one leaves current untouched if retain
        // throws.
        val next = document.retain()
        current.close()
        current = next
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            current.close()
        }
    }

    override fun onRemembered() = Unit

    override fun onForgotten() = close()

    override fun onAbandoned() = close()
}
