/*
 * Holds a device provider's account and optional calendar id, checks them against a DavDeviceKind,
 * and round-trips them as three CollectionFields fields.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceProvider(
    val accountType: String,
    val accountName: String,
    val calendarId: Long? = null,
) {
    /**
     * Throws IllegalArgumentException unless the name is non-blank and the type matches the kind:
     * calendars also need a positive id, address books no id.
     */
    fun validate(kind: DavDeviceKind) {
        require(accountName.isNotBlank())
        when (kind) {
            DavDeviceKind.CALENDAR -> require(
                accountType == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE && calendarId != null && calendarId > 0,
            )
            DavDeviceKind.ADDRESS_BOOK -> require(
                accountType == DAV_DEVICE_CONTACT_ACCOUNT_TYPE && calendarId == null,
            )
        }
    }

    fun encode(): String = CollectionFields.encode(accountType, accountName, calendarId?.toString().orEmpty())

    companion object {
        fun decode(raw: String): DavDeviceProvider {
            return CollectionFields.decode(raw).let { fields ->
                require(fields.size == 3)
                // An empty third field, which encode writes for a null calendarId, decodes back to
                // null.
                DavDeviceProvider(fields[0], fields[1], fields[2].takeIf { it.isNotEmpty() }?.toLong())
            }
        }
    }
}
