/*
 * The two sides a sync conflict can be settled in favour of.
 */
package de.teltedex.caldavmail.domain

enum class VaultConflictChoice { DEVICE, VAULT }
