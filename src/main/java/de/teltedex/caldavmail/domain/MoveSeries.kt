/*
 * Moves a recurring event's resource into another calendar collection and returns the mover's
 * string result. With a copy operation id it copies and then deletes; without one it attempts a
 * direct move.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavSeriesMover

internal class MoveSeries(
    private val account: AccountDraft,
    private val copyOperationId: String?,
    private val event: CalendarEvent,
    private val target: CalendarCollection,
    private val fingerprint: ByteArray,
) {
    suspend fun run(): String {
        val mover = CalDavSeriesMover()
        val settings = account.toProtocolSettings()
        return if (copyOperationId != null) {
            mover.copyAndDelete(
                settings,
                event.resourceId,
                target.url,
                event.etag,
                fingerprint,
                copyOperationId,
            )
        } else {
            try {
                // The event's resource id and etag, plus the fingerprint, are passed to the mover
                // unchanged.
                mover.move(settings, event.resourceId, target.url, event.etag, fingerprint)
            } catch (cause: CalDavSeriesMover.MoveUnsupported) {
                // The protocol's unsupported-move signal is rethrown as a domain exception, with
                // the original attached as its cause.
                throw CalDavSeriesMoveUnsupported(cause)
            }
        }
    }
}
