package de.teltedex.caldavmail.domain

/**
 * dateSourceIndices defaults to empty, so callers without dates may omit it.
 */
internal data class DavDeviceContactImportProjection(
    val card: VCardDocument,
    val postalLabels: List<String>,
    val postalSourceIndices: List<Int>,
    val dateSourceIndices: List<Int> = emptyList()
)
