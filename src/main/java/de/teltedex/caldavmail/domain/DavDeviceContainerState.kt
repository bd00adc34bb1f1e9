/*
 * A container snapshot that can be neither ready nor absent, for example when the account exists
 * but has no provider.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContainerState(
    val accountPresent: Boolean,
    val provider: DavDeviceProvider?,
    val configured: Boolean,
) {
    val ready: Boolean get() = accountPresent && provider != null && configured
    val absent: Boolean get() = !accountPresent && provider == null
}
