package de.teltedex.caldavmail.domain

// Contact source record type constants and helpers that build link keys, read
// device contact sources and attach display labels to linked contacts.
const val CONTACT_SOURCE_LINK_TYPE = "contact.source-link"
const val CONTACT_SOURCE_MAPPING_TYPE = "contact.source-mapping"

val contactSourceRecordTypes: Set<String> = setOf(
    CONTACT_SOURCE_LINK_TYPE,
    CONTACT_SOURCE_MAPPING_TYPE,
    "contact.carddav-origin"
)

const val UnlinkedContactSource = ""

fun DeviceContactSource.linkKey(deviceKey: String): String =
    importedVCardUid(
        CollectionFields.encode("contact-link-source", deviceKey, key)
    )

fun ContactSourceLink.sourceContactKey(lookupKey: String): String =
    importedVCardUid(
        CollectionFields.encode(sourceKey, lookupKey)
    )

suspend fun DeviceAddressBook?.readDeviceContactSources(): DeviceContactSources {
    // A null address book yields an unavailable result rather than failing.
    if (this == null) {
        return DeviceContactSources(false)
    }
    val deviceKey = linkDeviceKey()
    val readPermissionGranted = hasLinkedReadPermission()
    // Without a device key or read permission no sources are listed, but the result still reports
    // an available address book.
    val sources = if (deviceKey == null || !readPermissionGranted) {
        emptyList()
    } else {
        writableSources().filter { it.canLink }
    }
    return DeviceContactSources(true, deviceKey, readPermissionGranted, sources)
}

/**
 * Duplicate labels get "(1)", "(2)" suffixes in id order, so two links both labelled "Work" show
 * as "Work (1)" and "Work (2)"; a unique label stays bare. Sorting ignores case but grouping does
 * not, so "work" and "Work" stay separate.
 */
fun List<ContactSourceLink>.withDisplayLabels(): List<Pair<ContactSourceLink, String>> {
    val byLabel = sortedWith(
        compareBy<ContactSourceLink> { it.label.lowercase() }
            .thenBy { it.id }
    ).groupBy { it.label }
    return byLabel.flatMap { (label, group) ->
        group.mapIndexed { index, link ->
            link to if (group.size == 1) label else "$label (${index + 1})"
        }
    }
}
