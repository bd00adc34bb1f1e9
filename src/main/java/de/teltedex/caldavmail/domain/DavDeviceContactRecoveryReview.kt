/*
 * Carries everything needed to review recovery of one device contact binding. Most nullable values
 * come with a separate availability or presence flag, and the last two fields have defaults.
 */
package de.teltedex.caldavmail.domain

/**
 * Plain value holder with no checks, so the flags are not tied to the nullability of their paired
 * fields.
 */
data class DavDeviceContactRecoveryReview(
    val bindingId: String,
    val operation: DavDeviceOperation,
    val mappingDigest: String,
    val recordsDigest: String,
    val href: String,
    val source: CardDavContact?,
    val sourceAvailable: Boolean,
    val native: DavDeviceContactPushContext?,
    val nativeAvailable: Boolean,
    val deviceCard: VCardDocument?,
    val deviceProposal: VCardDocument?,
    val savedPresent: Boolean,
    val saved: VCardDocument?,
    val initial: Boolean,
    val sourceWritable: Boolean,
    val previousHref: String = "",
    val missingNative: DavDeviceContactMissingNative? = null,
)
