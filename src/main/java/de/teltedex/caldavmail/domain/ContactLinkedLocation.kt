/*
 * Pairs a contact source link and its label with its mappings, and works out the confirmed,
 * pending and included states from those mappings each time they are read.
 */
package de.teltedex.caldavmail.domain

/**
 * With no selection mapping and no confirmed mapping, included is true; with two confirmed
 * mappings that are both excluded, it is false.
 */
data class ContactLinkedLocation(
    val link: ContactSourceLink,
    val displayLabel: String,
    val mappings: List<ContactSourceMapping>,
    val conflicted: Boolean = false,
    val syncPending: Boolean = false,
) {
    val confirmed: List<ContactSourceMapping>
        get() = mappings.filter { it.confirmed }

    /**
     * An excluded mapping that awaits creation does not count.
     */
    val pending: Boolean
        get() = mappings.any { it.pendingCreation && it.included }

    // An explicit selection wins; otherwise included unless every confirmed mapping is excluded.
    val included: Boolean
        get() = mappings.firstOrNull { it.selection }?.included
            ?: if (confirmed.isEmpty() || confirmed.any { it.included }) true else false
}
