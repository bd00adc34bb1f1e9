package de.teltedex.caldavmail.domain

import java.util.Locale

/** DAV principal identity of a device calendar, used to choose the owner address. */
public class DavDeviceCalendarIdentity(
    public val source: DavDeviceSource,
    public val generation: Long,
    public val principal: CalendarPrincipalIdentity,
    preferredAddress: String,
    private val checkCurrent: suspend () -> Unit,
) {
    /**
     * Addresses that differ only in case collapse to the first one seen, so "A@x" and "a@x" count
     * once.
     */
    public val mailboxAddresses: Set<String> =
        principal.mailboxAddresses
            .distinctBy { it.lowercase(Locale.ROOT) }
            .toSet()

    /**
     * The trimmed preferred address counts only if it matches a known address ignoring case;
     * otherwise a single known address is suggested, and with none or several the suggestion is
     * null.
     */
    public val suggestedOwnerAddress: String? = preferredAddress
        .trim()
        .takeIf { preferred -> mailboxAddresses.any { it.equals(preferred, ignoreCase = true) } }
        ?: mailboxAddresses.singleOrNull()

    /** True when several addresses are known and none of them was suggested. */
    public val requiresOwnerSelection: Boolean get() = mailboxAddresses.size > 1 && suggestedOwnerAddress == null

    init {
        // Addresses are allowed only when the principal's address set is available, and an
        // available set needs a non-blank principal URL.
        require(principal.addressSetAvailable || mailboxAddresses.isEmpty())
        require(!principal.addressSetAvailable || principal.principalUrl.isNotBlank())
        require(mailboxAddresses.size <= 256)
        mailboxAddresses.forEach { address ->
            require(address.isNotEmpty())
            DavDeviceCalendarSetup(address).validate()
        }
    }

    /** Allows only calendar collections; syncing towards the DAV server also needs a writable collection. */
    public fun permits(direction: DavDeviceDirection): Boolean = principal.collectionIsCalendar == true &&
        (direction == DavDeviceDirection.DAV_TO_DEVICE || principal.collectionWritable == true)

    /** Runs the supplied check that this identity is still current. */
    public suspend fun revalidate() {
        checkCurrent()
    }

    /** Converts an owner address choice, or a confirmed unknown owner, into a validated setup. */
    public suspend fun setup(
        ownerAddress: String? = suggestedOwnerAddress,
        unknownOwnerConfirmed: Boolean = false,
        maxReminders: Int = 5,
    ): DavDeviceCalendarSetup {
        // The setup is built only after the identity has been checked as still current, and a
        // failing check stops it.
        revalidate()
        if (ownerAddress == null) {
            // An unknown owner is accepted only when it is explicitly confirmed and no address is
            // known.
            require(unknownOwnerConfirmed && mailboxAddresses.isEmpty()) {
                "Die eigene DAV-Adresse muss ausgewählt oder ausdrücklich als unbekannt bestätigt werden."
            }
            return DavDeviceCalendarSetup(maxReminders = maxReminders).also { it.validate() }
        }
        // The trimmed input is kept in the caller's casing, not the stored casing.
        val selected = ownerAddress.trim()
        require(
            principal.addressSetAvailable &&
                mailboxAddresses.any { it.equals(selected, ignoreCase = true) },
        ) { "Die ausgewählte eigene Adresse gehört nicht zum bestätigten DAV-Principal." }
        return DavDeviceCalendarSetup(ownerAddress = selected, maxReminders = maxReminders).also { it.validate() }
    }
}
