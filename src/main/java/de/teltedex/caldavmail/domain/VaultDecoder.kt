/*
 * Reads back fields written as a decimal length, a colon, then that many characters, moving a
 * cursor forward with each field. Calls must therefore come in the same order the writer used. Any
 * field that doesn't fit this layout throws IllegalStateException.
 */
package de.teltedex.caldavmail.domain

internal class VaultDecoder(private val source: String) {
    private var position = 0
    val hasRemaining: Boolean get() = position < source.length
    fun value(): String {
        val separator = source.indexOf(':', position)
        // indexOf gives -1 when no colon remains, which is below position.
        if (separator < position) malformed()
        val length = source.substring(position, separator).toIntOrNull()
            ?: malformed()
        if (length < 0 || separator + 1 + length > source.length) malformed()
        val value = source.substring(separator + 1, separator + 1 + length)
        position = separator + 1 + length
        return value
    }
    fun int(): Int = value().toIntOrNull() ?: malformed()
    fun long(): Long = value().toLongOrNull() ?: malformed()
    fun bool(): Boolean = value() == "1"
    fun count(maximum: Int): Int = int().also { if (it !in 0..maximum) malformed() }
    private fun malformed(): Nothing =
        error("Der lokale Cloud-Tresor ist beschädigt.")
}
