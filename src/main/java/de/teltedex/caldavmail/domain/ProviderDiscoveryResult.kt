/*
 * Groups the domain, MX hosts and candidate profiles found for one email address.
 */
package de.teltedex.caldavmail.domain

data class ProviderDiscoveryResult(
    val emailAddress: String,
    val domain: String,
    val mxHosts: List<String>,
    val profiles: List<ProviderConnectionProfile>,
    val calendarEndpoint: String? = null,
)
