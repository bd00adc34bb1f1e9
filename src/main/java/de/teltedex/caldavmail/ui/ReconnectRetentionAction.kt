/*
 * Wraps one unmapped-retention step as a suspending function value: each call builds a
 * DavDeviceCalendarUnmappedRetention from the held bindings, device, source and originals, applies
 * the stored proposal and returns the resulting DavDeviceBinding.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarUnmappedRetention
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal class ReconnectRetentionAction(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val proposal: DavCalendarUnmappedRetentionProposal
) : suspend () -> DavDeviceBinding {
    override suspend fun invoke(): DavDeviceBinding = run()

    /**
     * A new retention object is created on every call, so no instance is shared between runs.
     */
    suspend fun run(): DavDeviceBinding =
        DavDeviceCalendarUnmappedRetention(bindings, device, source, originals).retain(proposal)
}
