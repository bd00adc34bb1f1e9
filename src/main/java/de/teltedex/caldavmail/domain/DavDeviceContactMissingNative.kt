/*
 * Records that a raw contact id was absent from one inventory revision, in a versioned field
 * encoding. requireAbsent ties the record to a binding mapping and to that same revision. It fails
 * if any raw row still matches by id, sync2 entity key or sourceid.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactMissingNative(
    val rawId: Long, val inventoryRevision: String,
) {
    fun encode(): String {
        require(rawId > 0L && inventoryRevision.matches(Regex("[0-9a-f]{64}")))
        return CollectionFields.encode(
            "dav-contact-missing-v1", rawId.toString(), inventoryRevision)
    }
    fun requireAbsent(binding: DavDeviceBinding, entity: String,
        href: String, inventory: DavDeviceContactInventory) {
        // Validates the own fields before comparing against the inventory.
        encode()
        // single throws unless exactly one mapping has this entity key.
        val mapping = binding.mappings.single { it.entityKey == entity }
        require(mapping.providerId == rawId.toString() &&
            inventory.bindingId == binding.id && inventory.revision == inventoryRevision)
        require(inventory.rawContacts.none {
            it.id == rawId || it.text("sync2") == entity ||
                it.text("sourceid") in setOf(mapping.resourceId, href)
        }) { "contacts.source_conflict_changed" }
    }
    companion object {
        fun decode(raw: String): DavDeviceContactMissingNative {
            val f = CollectionFields.decode(raw)
            require(f.size == 3 && f[0] == "dav-contact-missing-v1")
            return DavDeviceContactMissingNative(f[1].toLong(), f[2]).also {
                // The round-trip check rejects non-canonical input, such as id "007", which encode
                // would write as "7".
                require(it.encode() == raw)
            }
        }
    }
}
