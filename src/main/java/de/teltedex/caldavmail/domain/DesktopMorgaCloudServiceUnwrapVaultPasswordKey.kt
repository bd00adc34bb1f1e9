/*
 * Converts every domain key wrapping to its protocol form, keeping list order, and has
 * MorgaVaultCrypto unwrap the password key from them with the given password.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaVaultCrypto

internal class DesktopMorgaCloudServiceUnwrapVaultPasswordKey(
    private val wrappings: List<MorgaVaultKeyWrapping>,
    private val password: String,
) {

    suspend operator fun invoke(): String {
        return (MorgaVaultCrypto.unwrapPasswordKey(
            wrappings.map { wrapping -> wrapping.toProtocolWrapping() },
            password,
        ))

    }
}
