package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts changeSection to a plain (AppSection) -> Unit callback, binding the shared notes saver,
 * scope and state holders once so callers pass only the target section.
 */
internal class SectionChangeHandler(
    private val notesSave: NotesWindowClose,
    private val appScope: CoroutineScope,
    private val pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    private val section: MutableState<AppSection>,
    private val switchingFromNotes: MutableState<Boolean>,
) : (AppSection) -> Unit {
    override fun invoke(newSection: AppSection) {
        changeSection(notesSave, appScope, pendingMailNotification, section, switchingFromNotes, newSection)
    }
}
