/*
 * Builds a calendar sync for one device and binding and asks it to recover the binding's kept
 * problems. It writes a label for the first problem into the shared failure state, and leaves that
 * state unchanged when there are none.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSync
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun checkDavDeviceKeptProblems(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    failure: MutableState<String>
) {
        // Recover the kept problems of this binding and show the first one.
        val sync = DavDeviceCalendarSync(bindings, device, source, originals)
        val problems = sync.recoverKept(binding.id)
        if (problems.isNotEmpty()) {
            // Only the first problem's reasonKey is shown, and any later problems are not
            // reported.
            failure.value = davDeviceCalendarProblemLabel(problems.first().reasonKey)
        }
}
