/*
 * Maps each requested email address, trimmed and lowercased, to the distinct time zones found in
 * TZ fields of contacts that carry that address.
 */
package de.teltedex.caldavmail.domain

fun contactPlanningTimeZones(
    contacts: List<AddressBookContact>,
    emails: List<String>,
): Map<String, List<ContactPlanningTimeZone>> {
    val requested = emails.map { it.trim().lowercase() }.filterNot(String::isBlank).toSet()
    if (requested.isEmpty()) return emptyMap()
    val result = mutableMapOf<String, MutableList<ContactPlanningTimeZone>>()
    contacts.forEach { contact ->
        val search = contact.card.contactSearchData()
        val addresses = search.emails.map { it.trim().lowercase() }.filter(requested::contains).toSet()
        if (addresses.isEmpty()) return@forEach
        // Cards with VERSION 3.0 are treated as legacy when each TZ value's type is chosen.
        val legacy = contact.card.values("VERSION").firstOrNull() == "3.0"
        val zones = contact.card.contactFields()
            .filter { it.kind == VCardContactFieldKind.TZ }
            .flatMap { field ->
                field.values.flatten()
                    .filter(String::isNotBlank)
                    .map { ContactPlanningTimeZone(it, contactTimeZoneValueType(field, legacy)) }
            }
        // Zones are appended, so several contacts sharing an address all contribute.
        addresses.forEach { result.getOrPut(it, ::mutableListOf).addAll(zones) }
    }
    // Duplicates are removed, and addresses whose contacts had no TZ values are left out.
    return result.mapValues { it.value.distinct() }.filterValues(Collection<*>::isNotEmpty)
}
