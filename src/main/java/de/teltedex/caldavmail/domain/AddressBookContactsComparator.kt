/*
 * Sorts contacts by their card's display name without regard to case, so "anna" comes before
 * "Bert".
 */
package de.teltedex.caldavmail.domain

private class AddressBookContactsComparator : Comparator<AddressBookContact> {
    override fun compare(a: AddressBookContact, b: AddressBookContact): Int =
        compareValues(a.card.displayName.lowercase(), b.card.displayName.lowercase())
}
