/*
 * Gets a byte fingerprint from the series mover for an event's resource id and etag, using the
 * account's protocol settings.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavSeriesMover

internal suspend fun seriesMoveFingerprint(
    account: AccountDraft,
    event: CalendarEvent
): ByteArray =
    CalDavSeriesMover().fingerprint(
        account.toProtocolSettings(),
        event.resourceId,
        event.etag
    )
