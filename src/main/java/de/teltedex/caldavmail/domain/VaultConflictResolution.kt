/*
 * Pairs a key and its revision with the side chosen for that conflict.
 */
package de.teltedex.caldavmail.domain

data class VaultConflictResolution(val key: String, val revision: Long, val choice: VaultConflictChoice)
