/*
 * Exception signalling an unresolved vault merge conflict, with optional time zones.
 */
package de.teltedex.caldavmail.domain

internal class VaultSyncConflict(
    val key: String,
    val revision: Long,
    val label: String?,
    val deviceTimeZone: String? = null,
    val vaultTimeZone: String? = null
) : IllegalStateException("cloud.vault_conflict")
