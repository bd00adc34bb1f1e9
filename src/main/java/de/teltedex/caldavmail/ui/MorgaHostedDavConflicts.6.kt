package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import kotlinx.coroutines.CoroutineScope

// `run` starts an action in the conflict controls' coroutine scope; the flag asks for a refresh afterwards.
@Composable
private fun copyButton(
    blocked: Boolean,
    stale: Boolean,
    target: String?,
    scope: CoroutineScope,
    onRefresh: suspend () -> Unit,
    onCopyContact: suspend (String, MorgaDavCopySource) -> Unit,
    selected: MorgaDavCopySource,
    onCopyCalendar: suspend (String, MorgaDavCopySource) -> Unit,
    done: String,
    contact: MutableState<String?>,
    calendar: MutableState<String?>,
    notice: MutableState<String?>,
    run: (Boolean, suspend () -> Unit) -> Unit,
) {
    TextButton(
        onClick =
            remember(blocked, scope, onRefresh, onCopyContact, selected, onCopyCalendar, done) {
                {
                    run(true) {
                        // Both values are read when the button is pressed, not when the handler is
                        // remembered. The contact copy finishes before the calendar copy starts. A
                        // null selection skips its copy.
                        contact.value?.let { onCopyContact(it, selected) }
                        calendar.value?.let { onCopyCalendar(it, selected) }
                        // This is reached only if both copies return without throwing, so a failed
                        // copy never shows the done notice.
                        notice.value = done
                    }
                }
            },
        enabled = !blocked && !stale && target != null,
    ) { Text(tr("hosted_dav.copy")) }
}

@Composable
private fun clearCopySourceButton(
    blocked: Boolean,
    copySource: MutableState<MorgaDavCopySource?>,
) {
    TextButton(
        onClick = remember { { copySource.value = null } },
        enabled = !blocked,
    ) { Text(tr("hosted_dav.clear_copy_source")) }
}

@Composable
private fun copyStatus(
    stale: Boolean,
    target: String?,
    error: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
        // With no target, the help text gets an empty name instead of failing.
        Text(tr("hosted_dav.copy_help", "name" to (target ?: "")))
    }
}

private fun discardAction(
    confirmLocalDiscard: MutableState<Boolean>,
    contact: MutableState<String?>,
    onDiscardLocalContact: suspend (String) -> Unit,
    calendar: MutableState<String?>,
    onDiscardLocalCalendar: suspend (String) -> Unit,
    onDiscardContact: suspend (String) -> Unit,
    onDiscardCalendar: suspend (String) -> Unit,
    run: (Boolean, suspend () -> Unit) -> Unit,
) {
    run(true) {
        // This is the same flag that discardLabel uses, so the button text always matches the
        // branch that runs.
        if (confirmLocalDiscard.value) {
            contact.value?.let { onDiscardLocalContact(it) }
            calendar.value?.let { onDiscardLocalCalendar(it) }
        } else {
            contact.value?.let { onDiscardContact(it) }
            calendar.value?.let { onDiscardCalendar(it) }
        }
    }
}

@Composable
private fun discardLabel(confirmLocalDiscard: Boolean) {
    Text(tr(if (confirmLocalDiscard) "hosted_dav.discard_local" else "hosted_dav.discard_moved_confirm"))
}
