/*
 * Wraps section changes as a reusable function object: each call passes the chosen section to
 * calDavMailAppChangeSection, together with the notes saver, the scope and the three state holders
 * captured when the handler was built.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import kotlinx.coroutines.CoroutineScope

internal class SectionChangeHandler(
    private val notesSave: NotesWindowClose,
    private val appScope: CoroutineScope,
    private val pendingMailNotificationState: MutableState<WorkspaceOpenRequest?>,
    private val sectionState: MutableState<AppSection>,
    private val switchingFromNotesState: MutableState<Boolean>,
) : (AppSection) -> Unit {

    /**
     * Holds no state of its own, so every effect comes from the forwarded call.
     */
    override fun invoke(section: AppSection) {
        calDavMailAppChangeSection(
            notesSave,
            appScope,
            pendingMailNotificationState,
            sectionState,
            switchingFromNotesState,
            section,
        )
    }
}
