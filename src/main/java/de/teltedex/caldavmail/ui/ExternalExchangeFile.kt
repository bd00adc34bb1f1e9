/*
 * Pairs a file type with suspend loaders for its name and bytes.
 */
package de.teltedex.caldavmail.ui

internal class ExternalExchangeFile(
    val type: ExchangeFileType,
    val displayName: suspend () -> String? = { null },
    val read: suspend (maxBytes: Int?) -> ByteArray,
)
