/*
 * Wraps one user count of a served document: retain adds a user and returns a new lease through
 * retainAction, while close calls releaseAction at most once, also when Compose forgets or
 * abandons the lease.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.RememberObserver

/** A reference-counted native viewer document. */
class DesktopRenderDocumentLease internal constructor(
    val url: String,
    private val retainAction: () -> DesktopRenderDocumentLease,
    private val releaseAction: () -> Unit,
) : AutoCloseable, RememberObserver {
    private var closed = false

    @Synchronized
    fun retain(): DesktopRenderDocumentLease {
        check(!closed)
        return retainAction()
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            releaseAction()
        }
    }

    override fun onRemembered() = Unit

    override fun onForgotten() = close()

    override fun onAbandoned() = close()
}
