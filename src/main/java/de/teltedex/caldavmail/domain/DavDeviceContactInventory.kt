/*
 * Builds a fixed snapshot of an address-book binding's raw contact rows and their data rows, and
 * stamps it with a digest revision. create first checks the binding, its provider account and
 * every row. It then sorts both lists by id and hashes one canonical encoding of all of them.
 * liveData then reads the data rows of one raw contact that is not deleted.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactInventory private constructor(
    val bindingId: String, val rawContacts: List<DavDeviceContactRow>,
    val data: List<DavDeviceContactRow>, val revision: String,
) {
    fun liveData(rawContactId: Long): List<DavDeviceContactRow> {
        // Throws when the id is absent; create rejects duplicate ids, so there is never more than
        // one match.
        val raw = requireNotNull(rawContacts.singleOrNull { it.id == rawContactId })
        require(raw.long("deleted") == 0L) { "Gel\u00f6schte Kontaktzeilen enthalten keine vollst\u00e4ndig lesbare Kontaktfassung." }
        return data.filter { it.long("raw_contact_id") == rawContactId }
    }
    companion object {
        fun create(binding: DavDeviceBinding, rawContacts: List<DavDeviceContactRow>,
            data: List<DavDeviceContactRow>): DavDeviceContactInventory {
            binding.validate(); require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
            val provider = requireNotNull(binding.provider)
            provider.validate(DavDeviceKind.ADDRESS_BOOK)
            require(provider.accountName == binding.nativeAccountName)
            // The sum is taken in Long so the 100,000-row cap cannot overflow.
            require(rawContacts.size.toLong() + data.size <= 100_000L)
            require(rawContacts.map { it.id }.distinct().size == rawContacts.size)
            require(data.map { it.id }.distinct().size == data.size)
            rawContacts.forEach {
                require(it.text("account_type") == provider.accountType &&
                    it.text("account_name") == provider.accountName)
                require(it.text("data_set") == null)
                require(it.long("version") >= 0 && it.long("dirty") in 0L..1L &&
                    it.long("deleted") in 0L..1L)
            }
            val ids = rawContacts.mapTo(hashSetOf()) { it.id }
            // Every data row must belong to a raw contact in this snapshot, so liveData never
            // misses orphaned rows.
            require(data.all { it.long("raw_contact_id") in ids })
            // Sorting by id makes the revision independent of input order, so rows given as ids
            // 7,3 or 3,7 give the same digest.
            val raw = rawContacts.sortedBy { it.id }; val children = data.sortedBy { it.id }
            // The revision is the digest over the canonical encoding of binding, provider and all rows.
            val encoded = CollectionFields.encode(binding.id, binding.source.encode(),
                provider.encode(), CollectionFields.encode(*raw.map { it.encode() }.toTypedArray()),
                CollectionFields.encode(*children.map { it.encode() }.toTypedArray()))
            require(encoded.length <= 32_000_000)
            return DavDeviceContactInventory(binding.id, raw, children,
                calendarOriginalDigest(encoded.encodeToByteArray()))
        }
    }
}
