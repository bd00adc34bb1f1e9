/*
 * Runs kept-request recovery for one binding and reports the resulting problems to the caller as
 * display labels.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSync
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun recoverKeptProblems(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    onProblems: (List<String>) -> Unit,
) {
    // Each problem's reasonKey is turned into a label, keeping the order recoverKept returned.
    val problems = DavDeviceCalendarSync(bindings, device, source, originals)
        .recoverKept(binding.id)
        .map { problem -> davDeviceCalendarProblemLabel(problem.reasonKey) }
    // Called even when the list is empty.
    onProblems(problems)
}
