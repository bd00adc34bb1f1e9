/*
 * Pairs contact source links with a lookup from contact id to source ids, used to filter contacts
 * by a selected set of sources.
 */
package de.teltedex.caldavmail.domain

data class LinkedContactSourceIndex(
    val links: List<ContactSourceLink> = emptyList(),
    val sourceIdsByContact: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * An empty selection matches every contact. Otherwise, for example, sources {a, b} with
     * selected {b} match.
     */
    fun matches(contactId: String, selected: Set<String>): Boolean {
        if (selected.isEmpty()) return true
        val sources = sourceIdsByContact[contactId].orEmpty()
        return if (sources.isEmpty()) {
            // Contacts without any source match the empty source id.
            "" in selected
        } else {
            sources.any { it in selected }
        }
    }
}
