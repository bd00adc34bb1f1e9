/*
 * Describes one outgoing call by method and endpoint, with an optional query map, JSON body and
 * change list.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject

class MorgaDavRequest(
    val method: String,
    val endpoint: String,
    val query: Map<String, String> = emptyMap(),
    val body: JsonObject? = null,
    val changes: List<MorgaSyncChange>? = null,
) {
    /**
     * Shows only method and endpoint, keeping query, body and changes out of logs.
     */
    override fun toString(): String {
        return "MorgaDavRequest($method, $endpoint, [redacted])"
    }
}
