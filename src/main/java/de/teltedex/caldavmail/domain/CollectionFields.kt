/*
 * Packs strings into one text by putting each value's length and a colon before it, so values may
 * contain colons or digits; for example, "ab" and "" become "2:ab0:".
 */
package de.teltedex.caldavmail.domain

// Fields are stored back to back, each as "<length>:<value>".
object CollectionFields {
    fun encode(vararg values: String): String = values.joinToString("") { "${it.length}:$it" }

    @JvmName("encodeArray")
    fun encode(values: Array<String>): String = encode(*values)

    fun decode(raw: String): List<String> {
        require(raw.length <= 32_000_000)
        val result = mutableListOf<String>()
        var position = 0
        while (position < raw.length) {
            val separator = raw.indexOf(':', position)
            require(separator >= position)
            val length = raw.substring(position, separator).toIntOrNull()
                ?: error("Ungültiger Adressbuchspeicher.")
            // A length longer than the remaining text fails here instead of reading past the end;
            // a non-numeric length already fails just above.
            require(length >= 0 && length <= raw.length - separator - 1)
            result += raw.substring(separator + 1, separator + 1 + length)
            position = separator + 1 + length
        }
        return result
    }
}
