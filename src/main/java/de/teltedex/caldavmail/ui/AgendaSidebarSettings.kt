/*
 * Holds the mail and calendar sidebar options and stores them as one four-field string, with mail
 * at offsets 0–1 and calendar at 2–3.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields

/** User choices for the agenda sidebar in each workspace. */
data class AgendaSidebarSettings(
    val mail: AgendaSidebarOptions = AgendaSidebarOptions(),
    val calendar: AgendaSidebarOptions = AgendaSidebarOptions(),
) {
    /**
     * True selects the mail options, false the calendar ones.
     */
    fun forWorkspace(mailWorkspace: Boolean): AgendaSidebarOptions =
        if (mailWorkspace) mail else calendar

    /**
     * The field order must match the offsets that decode reads.
     */
    fun encode(): String = CollectionFields.encode(
        mail.enabled.toString(),
        mail.showReminders.toString(),
        calendar.enabled.toString(),
        calendar.showReminders.toString(),
    )

    companion object {
        /** Decode stored settings; missing/corrupt values keep the sidebars visible by default. */
        fun decode(encoded: String?): AgendaSidebarSettings {
            // A null input yields no fields, so every option takes its default.
            val fields = encoded?.let(CollectionFields::decode).orEmpty()
            // Only the exact text "true" or "false" parses, so "True" or a missing field falls
            // back to that field's default.
            fun options(offset: Int) = AgendaSidebarOptions(
                enabled = fields.getOrNull(offset)?.toBooleanStrictOrNull() ?: true,
                showReminders = fields.getOrNull(offset + 1)?.toBooleanStrictOrNull() ?: false,
            )
            return AgendaSidebarSettings(mail = options(0), calendar = options(2))
        }
    }
}
