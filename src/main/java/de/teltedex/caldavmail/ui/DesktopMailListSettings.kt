/*
 * Holds the desktop mail list's layout, view mode, delete direction and two pane widths as Compose
 * state, and persists them through PreferencesStore under fixed keys. The update methods change
 * state at once and only mark it edited; nothing is stored until a save method or flush runs. Each
 * save method reads the stored value once under a mutex, reconciles it with edits made meanwhile,
 * and writes only when the value differs or an earlier write failed. Pane widths are delegated to
 * DesktopPaneWidth holders, and flush repeats all five saves until a pass leaves nothing unsaved.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.PreferencesStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal class DesktopMailListSettings(
    private val store: PreferencesStore,
) {
    /**
     * Layout edits made before the stored layout is loaded; saveLayout replays them in order on
     * the decoded value, then clears the list.
     */
    private val pendingLayoutEdits = mutableListOf<(DesktopMailTableLayout) -> DesktopMailTableLayout>()
    private val layoutWrites = Mutex()
    private val viewWrites = Mutex()
    private var savedLayout: DesktopMailTableLayout? = null
    private var savedView: Boolean? = null
    private var savedDeleteDirection: DesktopMailDeleteDirection? = null
    /**
     * Each ...WriteUnconfirmed flag is raised before a store write and lowered after it, so a
     * write that throws leaves it set and the next save writes again even when the value matches
     * the last confirmed one.
     */
    private var deleteDirectionWriteUnconfirmed = false

    internal var layout by mutableStateOf(DesktopMailTableLayout())
        private set
    internal var tableView by mutableStateOf(true)
        private set
    internal var deleteDirection by mutableStateOf(DesktopMailDeleteDirection.NEXT)
        private set
    internal var layoutEdited by mutableStateOf(false)
        private set
    internal var viewEdited by mutableStateOf(false)
        private set
    private var deleteDirectionEdited = false
    private var layoutWriteUnconfirmed = false
    private var viewWriteUnconfirmed = false

    private val listWidth = DesktopPaneWidth(store, "windows-mail-list-width", 390f)
    private val folderWidthSetting = DesktopPaneWidth(store, "windows-mail-folder-width", 238f)

    internal fun updateLayout(edit: (DesktopMailTableLayout) -> DesktopMailTableLayout) {
        val updated = edit(layout)
        // An edit returning an equal layout, such as setting a column to its current width, marks
        // nothing as edited.
        if (updated == layout) return
        // Once the stored layout is known, layout already sits on top of it, so the edit need not
        // be kept for replay.
        if (savedLayout == null) pendingLayoutEdits += edit
        layoutEdited = true
        layout = updated
    }

    internal fun updateView(showTable: Boolean) {
        if (showTable == tableView) return
        viewEdited = true
        tableView = showTable
    }

    internal fun updateDeleteDirection(direction: DesktopMailDeleteDirection) {
        // Unlike the other updates, this marks the direction edited even when it equals the
        // current one.
        deleteDirectionEdited = true
        deleteDirection = direction
    }

    internal fun updateSplitWidth(width: Float) {
        listWidth.update(width)
    }

    internal fun updateFolderWidth(width: Float) {
        folderWidthSetting.update(width)
    }

    suspend fun flush(): Boolean {
        // Runs one write and reports whether it completed; cancellation is passed on.
        suspend fun save(write: suspend () -> Unit): Boolean = try {
            write()
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            false
        }

        // Each pass runs all five saves even if an earlier one fails, since save turns ordinary
        // exceptions into false.
        while (true) {
            val layoutSaved = save { saveLayout() }
            val viewSaved = save { saveView() }
            val splitSaved = save { saveSplitWidth() }
            val foldersSaved = save { saveFolderWidth() }
            val deleteDirectionSaved = save { saveDeleteDirection() }

            // A failed write ends flush with false rather than retrying.
            if (!(layoutSaved && viewSaved && splitSaved && foldersSaved && deleteDirectionSaved)) return false

            // A value edited while this latest pass was running must be persisted too.
            if (
                !layoutWriteUnconfirmed && !viewWriteUnconfirmed &&
                !listWidth.pending && !folderWidthSetting.pending &&
                (!layoutEdited || layout == savedLayout) &&
                (!viewEdited || tableView == savedView) &&
                !deleteDirectionWriteUnconfirmed &&
                (!deleteDirectionEdited || deleteDirection == savedDeleteDirection)
            ) return true
        }
    }

    internal suspend fun saveLayout(restore: Boolean = false) {
        // Edits made before the stored layout was loaded are replayed on top of it.
        layoutWrites.withLock {
            // Without edits, only a restore call goes on to load the stored layout.
            if (!layoutEdited && !restore) return
            val key = "desktop-mail-columns"
            if (savedLayout == null) {
                val saved = DesktopMailTableLayout.decode(store.loadUiValue(key))
                savedLayout = saved
                layout = pendingLayoutEdits.fold(saved) { current, edit -> edit(current) }
                pendingLayoutEdits.clear()
            }
            val current = layout
            // A restore without edits stops after loading; otherwise the write is skipped when the
            // layout already matches a confirmed save.
            if (!layoutEdited || (!layoutWriteUnconfirmed && current == savedLayout)) return
            layoutWriteUnconfirmed = true
            store.saveUiValue(key, current.encode())
            savedLayout = current
            layoutWriteUnconfirmed = false
        }
    }

    internal suspend fun saveView(restore: Boolean = false) {
        viewWrites.withLock {
            if (!viewEdited && !restore) return
            val key = "desktop-mail-list-view"
            if (savedView == null) {
                // Only the stored string compact selects the compact list; any other stored value
                // means table view.
                val saved = store.loadUiValue(key) != "compact"
                savedView = saved
                // A choice made by the user before loading wins over the stored value.
                if (!viewEdited) tableView = saved
            }
            val current = tableView
            if (!viewEdited || (!viewWriteUnconfirmed && current == savedView)) return
            viewWriteUnconfirmed = true
            store.saveUiValue(key, if (current) "table" else "compact")
            savedView = current
            viewWriteUnconfirmed = false
        }
    }

    internal suspend fun saveSplitWidth(restore: Boolean = false) {
        listWidth.save(restore)
    }

    internal suspend fun saveFolderWidth(restore: Boolean = false) {
        folderWidthSetting.save(restore)
    }

    internal suspend fun saveDeleteDirection(restore: Boolean = false) {
        // Delete direction saves share the view mutex, so they never overlap a view save.
        viewWrites.withLock {
            if (!deleteDirectionEdited && !restore) return
            val key = "windows-mail-delete-direction"
            if (savedDeleteDirection == null) {
                // Only previous maps to PREVIOUS; any other stored value falls back to NEXT.
                val saved = with(store.loadUiValue(key)) {
                    if (this == "previous") DesktopMailDeleteDirection.PREVIOUS else DesktopMailDeleteDirection.NEXT
                }
                savedDeleteDirection = saved
                if (!deleteDirectionEdited) deleteDirection = saved
            }
            val current = deleteDirection
            if (!deleteDirectionEdited || (!deleteDirectionWriteUnconfirmed && current == savedDeleteDirection)) return
            deleteDirectionWriteUnconfirmed = true
            store.saveUiValue(
                key,
                if (current == DesktopMailDeleteDirection.PREVIOUS) "previous" else "next",
            )
            savedDeleteDirection = current
            deleteDirectionWriteUnconfirmed = false
        }
    }

    /**
     * Both widths read through to their DesktopPaneWidth holders.
     */
    internal val splitWidth: Float get() = listWidth.value
    internal val folderWidth: Float get() = folderWidthSetting.value
}
