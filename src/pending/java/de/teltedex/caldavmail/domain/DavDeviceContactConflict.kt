package de.teltedex.caldavmail.domain

/**
 * Either side's card may be null, since the contact can be missing on that side.
 */
data class DavDeviceContactConflict(
    val bindingId: String,
    val contactId: String,
    val mappingDigest: String,
    val source: CardDavContact?,
    val native: DavDeviceContactPushContext,
    val deviceCard: VCardDocument?,
    val deviceProposal: VCardDocument?
)
