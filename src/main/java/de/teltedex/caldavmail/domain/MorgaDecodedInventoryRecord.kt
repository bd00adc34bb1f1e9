/*
 * Pairs a MorgaSyncRecord with its payload string, compared by both fields.
 */
package de.teltedex.caldavmail.domain

data class MorgaDecodedInventoryRecord(val wire: MorgaSyncRecord, val payload: String)
