/*
 * Builds Android account-type strings from the current namespace and recognizes the same suffixes
 * under any managed namespace, so the app and its test variants match alike.
 */
package de.teltedex.caldavmail.domain

const val MorgaAndroidApplicationId: String = "de.sampledev.morga"

private val managedAndroidNamespaces = setOf(
    MorgaAndroidApplicationId,
    "de.sampledev.morga.calendartest",
    "de.sampledev.morga.originaltest",
    "de.sampledev.morga.davdevicetest",
)

/** Published contacts. */
val MORGA_CONTACT_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.addressbook"

/**
 * Recomputed on each read, because the getter calls androidAccountNamespace() every time.
 */
val DAV_DEVICE_CALENDAR_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.dav.calendar"

val DAV_DEVICE_CONTACT_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.dav.addressbook"

/**
 * Needs an exact match: "de.sampledev.morga.calendartest.addressbook" gives true, while
 * "de.sampledev.morga.dav.addressbook" gives false, because "de.sampledev.morga.dav" is not in the
 * set.
 */
internal fun isMorgaPublishedContactType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.addressbook" }

internal fun isMorgaDavContactType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.dav.addressbook" }

internal fun isMorgaDavCalendarType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.dav.calendar" }
