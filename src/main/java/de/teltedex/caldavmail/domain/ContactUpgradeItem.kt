/*
 * Pairs a contact with its vCard upgrade preview to decide whether it needs writing.
 */
package de.teltedex.caldavmail.domain

data class ContactUpgradeItem(
    val contact: AddressBookContact,
    val preview: VCardUpgradePreview,
) {
    val needsWrite: Boolean
        get() = !preview.alreadyCurrent && preview.converted != null && preview.problems.isEmpty()

    val changedFields: List<String>
        get() {
            val converted = preview.converted ?: return emptyList()
            val before = contact.card.properties.groupBy { it.name }
            val after = converted.properties.groupBy { it.name }
            // Takes property names on either side whose grouped lists differ, skipping BEGIN, END
            // and VERSION, sorted; a changed TEL alone yields [TEL].
            return (before.keys + after.keys)
                .filterNot { it in setOf("BEGIN", "END", "VERSION") }
                .filter { before[it] != after[it] }
                .sorted()
        }
}
