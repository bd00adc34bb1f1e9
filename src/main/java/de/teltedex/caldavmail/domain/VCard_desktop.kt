/*
 * Builds a deterministic name-based UUID URN from the raw card text.
 */
package de.teltedex.caldavmail.domain

import java.util.UUID

fun importedVCardUid(raw: String): String = "urn:uuid:${UUID.nameUUIDFromBytes(raw.encodeToByteArray())}"
