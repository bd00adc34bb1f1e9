/*
 * Uploads an encrypted team calendar attachment for one calendar, using the access token and the
 * cipher in protocol form.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.putTeamCalendarAttachmentOnIo(
    session: MorgaCloudSession,
    calendarId: String,
    cipher: MorgaVaultCipher,
) {
    client.putTeamCalendarAttachment(session.accessToken, calendarId, cipher.toProtocol())
}
