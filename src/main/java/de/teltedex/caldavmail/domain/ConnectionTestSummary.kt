/*
 * Bundles the IMAP, SMTP and CalDAV check results.
 */
package de.teltedex.caldavmail.domain

data class ConnectionTestSummary(
    val imap: ConnectionCheckState,
    val smtp: ConnectionCheckState,
    val calDav: ConnectionCheckState,
) {
    /**
     * True only if all three checks succeeded.
     */
    val successful: Boolean
        get() = imap.success && smtp.success && calDav.success
}
