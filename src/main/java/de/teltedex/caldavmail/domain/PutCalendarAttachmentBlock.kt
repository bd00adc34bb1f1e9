/*
 * Uploads an encrypted calendar attachment by id, sending the cipher in protocol form.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.putCalendarAttachmentOnIo(
    session: MorgaCloudSession,
    id: String,
    cipher: MorgaVaultCipher,
) {
    client.putCalendarAttachment(session.accessToken, id, cipher.toProtocol())
}
