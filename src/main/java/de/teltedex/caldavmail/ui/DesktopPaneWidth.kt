/*
 * Keeps a pane width as Compose state and persists it lazily under one preferences key. update
 * records user edits, and save runs under a mutex. save loads the stored width once, adopts it
 * when nothing was edited, and writes only edited values that differ from what was stored.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.PreferencesStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DesktopPaneWidth(
    private val store: PreferencesStore,
    private val key: String,
    private val defaultWidth: Float,
) {
    private val writes = Mutex()
    private var saved: Float? = null
    private var edited = false
    private var unconfirmed = false
    var value by mutableStateOf(defaultWidth)
        private set
    /**
     * unconfirmed stays true if saveUiValue throws, so pending still reports the failed write.
     */
    val pending get() = unconfirmed || edited && value != saved

    fun update(width: Float) {
        // Non-finite, non-positive or unchanged widths are ignored, so edited is set only by a
        // real change.
        if (width.isFinite() && width > 0f && width != value) {
            edited = true
            value = width
        }
    }

    suspend fun save(restore: Boolean = false): Unit = writes.withLock {
        if (!edited && !restore) return
        if (saved == null) {
            // A missing, unparsable, infinite or non-positive stored value falls back to
            // defaultWidth.
            saved = store.loadUiValue(key)?.toFloatOrNull()
                ?.takeIf(Float::isFinite)
                ?.takeIf { it > 0f }
                ?: defaultWidth
            if (!edited) {
                value = requireNotNull(saved)
            }
        }
        val current = value
        // A width edited back to the saved value is not rewritten unless an earlier write failed.
        if (!edited || !unconfirmed && current == saved) return
        unconfirmed = true
        store.saveUiValue(key, current.toString())
        saved = current
        unconfirmed = false
    }
}
