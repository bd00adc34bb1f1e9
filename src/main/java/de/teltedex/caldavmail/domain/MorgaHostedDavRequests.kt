/*
 * Reads typed fields from hosted DAV JSON and checks record bindings against departures. Missing
 * keys, wrong types or negative revisions make the readers throw, and decodeDavResponse turns
 * IllegalArgument, IllegalState and NoSuchElement exceptions into MorgaDavInvalidResponse,
 * rethrowing anything else.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

internal inline fun <T> decodeDavResponse(decode: () -> T): T =
    runCatching { decode() }.getOrElse { error ->
        if (error is IllegalArgumentException || error is IllegalStateException ||
            error is NoSuchElementException
        ) {
            throw MorgaDavInvalidResponse()
        }
        throw error
    }

internal fun JsonObject.davText(key: String): String =
    getValue(key).jsonPrimitive.also { require(it.isString) }.content

internal fun JsonObject.davOptionalText(key: String): String? =
    getValue(key).takeIf { it != JsonNull }?.let { davText(key) }

internal fun JsonObject.davFlag(key: String): Boolean =
    getValue(key).jsonPrimitive.boolean

internal fun JsonObject.davRevision(key: String): Long =
    getValue(key).jsonPrimitive.long.also { require(it >= 0) }

internal fun MorgaDavResourceState.hasConfirmedDeparture(
    departures: Map<String, CollectionDeparture>,
): Boolean = revision > 0 && records.isNotEmpty() && records.all { record ->
    departures[record.id]?.let { departure ->
        departure.type == record.type && departure.revision > record.boundRevision
    } ?: false
}

internal fun hasOtherHostedDavBinding(
    states: List<MorgaDavResourceState>,
    uri: String,
    type: String,
    ids: Set<String>,
): Boolean = states.any { state ->
    state.uri != uri && state.records.any { it.type == type && it.id in ids }
}
