/*
 * Holds a device calendar setup, made of an optional owner address and a reminder limit, which
 * validate checks before encode writes them into a versioned field string. decode splits that
 * string, rebuilds the setup and requires that encoding it again gives back the exact input. token
 * hashes the encoding together with the access value, which depends on the binding's direction.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarSetup(
    val ownerAddress: String = "",
    val maxReminders: Int = 5,
) {
    fun validate() {
        // Surrounding whitespace is rejected, not trimmed, and the address may be at most 320
        // characters long.
        require(ownerAddress == ownerAddress.trim() && ownerAddress.length <= 320)
        // An empty address skips the character checks; owner then falls back to the binding's
        // native account name.
        require(
            ownerAddress.isEmpty() ||
                ownerAddress.contains('@') &&
                ownerAddress.all { it.code > 32 && it !in ",;<>\u007F" },
        )
        require(maxReminders in 1..100)
    }

    fun encode(): String {
        validate()
        return CollectionFields.encode(
            *arrayOf("dav-calendar-setup-v1", ownerAddress, maxReminders.toString()),
        )
    }

    fun owner(binding: DavDeviceBinding): String =
        ownerAddress.ifEmpty { binding.nativeAccountName }

    fun token(binding: DavDeviceBinding): String =
        calendarOriginalDigest(CollectionFields.encode(*arrayOf(encode(), access(binding).toString())).encodeToByteArray())

    fun access(binding: DavDeviceBinding): Int = if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) 0x00C8 else 0x02BC

    companion object {
        fun decode(value: String): DavDeviceCalendarSetup {
            val fields = CollectionFields.decode(value)
            require(fields.size == 3 && fields[0] == "dav-calendar-setup-v1")
            return DavDeviceCalendarSetup(
                ownerAddress = fields[1],
                maxReminders = fields[2].toInt(),
            ).also { require(it.encode() == value) }
        }
    }
}
