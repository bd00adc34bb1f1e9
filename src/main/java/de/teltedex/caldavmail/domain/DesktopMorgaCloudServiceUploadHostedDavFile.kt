/*
 * Hands the whole session, the query map and the cipher unconverted to the shared client's hosted
 * DAV upload; nothing is returned.
 */
package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceUploadHostedDavFile(
    private val session: MorgaCloudSession,
    private val query: Map<String, String>,
    private val cipher: MorgaVaultCipher,
) {

    suspend operator fun invoke() {
        (DesktopMorgaCloudService.client.uploadHostedDavFile(session, query, cipher))
    }
}
