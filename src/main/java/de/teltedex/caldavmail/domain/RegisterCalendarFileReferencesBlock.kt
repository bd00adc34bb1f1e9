/*
 * Registers calendar file references for a collection.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.registerCalendarFileReferencesOnIo(
    session: MorgaCloudSession,
    collectionId: String,
    records: List<MorgaSyncChange>,
) {
    // The sync changes are converted to protocol form, the same as for pushed sync records, and
    // sent with the access token.
    client.registerCalendarFileReferences(
        session.accessToken,
        collectionId,
        records.map { it.toProtocolChange() },
    )
}
