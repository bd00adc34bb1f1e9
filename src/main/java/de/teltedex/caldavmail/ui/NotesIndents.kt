package de.teltedex.caldavmail.ui

/**
 * The editor's indentation sizes, in hundredths of an em. Read top to bottom, the three values are:
 * a plain-paragraph step, a bulleted-list level, and a numbered-list level.
 *
 * @param paragraph the step applied per paragraph indent level.
 * @param bullet    the step applied per bullet-list indent level.
 * @param numbered  the step applied per numbered-list indent level.
 * @param bulletFlush true means bullet level 1 sits flush with the text margin (no initial step);
 *                    false means it sits one [bullet] step in from the margin.
 * @param numberedFlush the same, for numbered.
 */
data class NotesIndents(
    val paragraph: Int = 300,
    val bullet: Int = 300,
    val numbered: Int = 300,
    val bulletFlush: Boolean = false,
    val numberedFlush: Boolean = false,
) {
    /**
     * Writes five comma-separated fields in the order decode reads them, e.g. the defaults give
     * "300,300,300,false,false".
     */
    fun encode(): String =
        listOf(paragraph, bullet, numbered, bulletFlush, numberedFlush).joinToString(",")

    companion object {
        // Accepts null, empty or short input; each missing field takes its default, so a stored
        // value never fails to load.
        fun decode(value: String?): NotesIndents {
            // A stored step outside 50..400 is clamped rather than dropped, so "900" loads as 400.
            val parts = (value ?: "").split(',')
            // Missing or unparsable values fall back to the default step.
            fun indent(index: Int): Int =
                parts.getOrNull(index)?.toIntOrNull()?.coerceIn(NotesIndentMin, NotesIndentMax)
                    ?: 300
            // Only the exact text "true" turns a flag on; any other text leaves it false.
            return NotesIndents(
                indent(0),
                indent(1),
                indent(2),
                parts.getOrNull(3) == "true",
                parts.getOrNull(4) == "true",
            )
        }
    }
}
