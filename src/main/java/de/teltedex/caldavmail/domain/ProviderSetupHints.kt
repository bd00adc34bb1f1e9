/*
 * Holds one provider's domains, hosts and hint keys for setup lookups.
 */
package de.teltedex.caldavmail.domain

internal data class ProviderSetupHints(
    val mailDomains: Set<String>,
    val imapHost: String,
    val mailHint: String,
    val calDavHost: String,
    val calDavHint: String,
)
