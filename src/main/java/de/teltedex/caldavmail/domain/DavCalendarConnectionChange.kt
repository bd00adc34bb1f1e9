/*
 * Records a move from one account key to another and converts it to and from a tagged field list.
 * Decoding accepts only the exact string that encode would produce, and the tag tells review-only
 * changes apart.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarConnectionChange(
    val previousAccountKey: String,
    val targetAccountKey: String,
    val reviewOnly: Boolean = false
) {
    fun encode(): String {
        // Account keys must be non-blank, bounded and free of control characters.
        listOf(previousAccountKey, targetAccountKey).forEach { key ->
            require(key.isNotBlank() && key.length <= 1024 && key.none { it < ' ' || it == '\u007F' })
        }
        // Review-only changes have four fields, for example v2, prev, target, "1". Other changes
        // have three fields tagged v1.
        return if (reviewOnly) CollectionFields.encode(
            *arrayOf("dav-calendar-connection-v2", previousAccountKey, targetAccountKey, "1")
        ) else CollectionFields.encode(
            *arrayOf("dav-calendar-connection-v1", previousAccountKey, targetAccountKey)
        )
    }

    /**
     * Returns a fixed name, so string output never shows the account keys.
     */
    override fun toString(): String = "DavCalendarConnectionChange"

    companion object {
        fun decode(raw: String): DavCalendarConnectionChange {
            val f = CollectionFields.decode(raw)
            // A review change needs four fields tagged v2 that end in "1". Any other input must be
            // exactly three fields tagged v1, or require throws.
            val review = f.size == 4 && f[0] == "dav-calendar-connection-v2" && f[3] == "1"
            require(review || f.size == 3 && f[0] == "dav-calendar-connection-v1")
            // The re-encode check below also runs the key checks, so a blank, over-long or
            // control-character key in raw fails there.
            val change = DavCalendarConnectionChange(f[1], f[2], review)
            // Only the canonical encoding is accepted.
            require(change.encode() == raw)
            return change
        }
    }
}
