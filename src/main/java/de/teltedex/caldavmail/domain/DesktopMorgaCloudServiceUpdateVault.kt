/*
 * Sends the vault cipher in protocol form through the shared client, along with the caller's
 * expected revision, and returns the client's Long result.
 */
package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceUpdateVault(
    private val session: MorgaCloudSession,
    private val expectedRevision: Long,
    private val cipher: MorgaVaultCipher,
) {

    suspend operator fun invoke(): Long {
        return (DesktopMorgaCloudService.client.updateVault(
            session.accessToken,
            expectedRevision,
            cipher.toProtocol(),
        ))

    }
}
