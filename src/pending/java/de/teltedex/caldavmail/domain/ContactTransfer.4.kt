package de.teltedex.caldavmail.domain

/** Returns a stable fingerprint of a field map, independent of the order of its entries. */
internal fun Map<String, List<String>>.linkedDeviceFingerprint(): String {
    // Sorting by name makes the fingerprint independent of map order; values keep their own order.
    val fields = entries.sortedBy { it.key }
        .map { (name, values) -> CollectionFields.encode(name, *values.toTypedArray()) }
    return importedVCardUid(CollectionFields.encode(*fields.toTypedArray()))
}

/** Returns the stable source field signature used to detect local changes. */
fun VCardDocument.sourceFields(link: ContactSourceLink, sim: Boolean, export: Boolean = false): Map<String, List<String>>? =
    if (link.isCardDav) properties.filterNot { it.name in setOf("UID", "VERSION", "REV", "PRODID") }.groupBy { it.name }
        .mapValues { (_, properties) -> properties.map { CollectionFields.encode(it.header, it.value) }.sorted() }
    else if (export) linkedDeviceExportFields(sim) else linkedDeviceFields(sim)

/** Returns whether the fields read back from the source match the expected ones. */
fun ContactSourceLink.matchesSourceReadback(expected: Map<String, List<String>>, actual: Map<String, List<String>>?): Boolean =
    if (isCardDav) expected == actual else expected.matchesLinkedDeviceReadback(actual)

/** Returns the fingerprint of the fields exported to the source. */
fun VCardDocument.sourceExportFingerprint(link: ContactSourceLink, sim: Boolean): String? =
    sourceFields(link, sim, true)?.linkedDeviceFingerprint()

/** Returns the fingerprints that a readback from the source may produce. */
fun VCardDocument.sourceReadbackFingerprints(link: ContactSourceLink, sim: Boolean): Set<String> =
    if (link.isCardDav) setOfNotNull(sourceFields(link, sim)?.linkedDeviceFingerprint())
    else linkedDeviceReadbackFingerprints(sim)

/** Merges the single remote SIM `TEL` number into the local card's only phone field. */
fun VCardDocument.mergeLinkedSimFields(card: VCardDocument): VCardDocument? {
    val number = card.values("TEL").singleOrNull()?.takeIf { it.isNotBlank() } ?: return null
    // The local card must also have exactly one number, so replacing the single phone field loses
    // nothing.
    if (values("TEL").size != 1) return null
    val phone = contactFields().singleOrNull { it.kind == VCardContactFieldKind.TEL } ?: return null
    return withContactFields(card.displayName, listOf(
        phone.copy(valueComponents = listOf(listOf(number)))
    )).validate()
}

/** Splices remote changes into only the property that produced an Android field. */
fun VCardDocument.mergeLinkedAndroidFields(card: VCardDocument): VCardDocument? {
    val projectDates = values("VERSION").singleOrNull() == "4.0"
    val androidOnly = properties.partition {
        it.isAdditionalAndroidProperty() || (projectDates && it.isUnprojectableAndroidDate())
    }
    val dates = androidOnly.first.mapNotNull { it.androidDateKind() }.toSet()
    // A remote date of a kind kept only locally would collide with the preserved local property.
    if (card.properties.any { it.androidDateKind() in dates }) return null
    val localFields = if (projectDates) androidOnly.second.map { it.projectExtendedAndroidField() } else androidOnly.second
    deviceTransferFields(sim = false, linked = true, sourceProperties = localFields) ?: return null

    // Only properties that projection altered need splicing; unchanged ones already match the
    // remote card.
    val updates = androidOnly.second.zip(localFields).filterNot { (original, projected) -> original == projected }
    val changed = card.properties.toMutableList()
    for ((original, expected) in updates) {
        val components = androidStructuredComponentCounts.getValue(expected.name)
        val expectedComponents = VCardDocument.splitComponents(expected.value)
        val expectedParameters = deviceTransferParameters(expected)
        // Components of a property with the projected field's name and transfer parameters, or null for any other property.
        fun comparable(field: VCardProperty): List<String>? =
            if (field.name != expected.name || deviceTransferParameters(field) != expectedParameters) null
            else VCardDocument.splitComponents(field.value).takeIf { it.size <= components }

        // The projected field must match exactly one local field, otherwise the remote value
        // cannot be traced back to a single original property.
        val originalMatches = localFields.count { comparable(it) == expectedComponents }
        if (originalMatches != 1) return null
        val sameValues = changed.indices.mapNotNull { index ->
            comparable(changed[index])?.let { index to it }
        }
        val exact = sameValues.filter { (_, parts) -> parts == expectedComponents }
        // Two remote properties still equal to the projection make it unclear which one stands for
        // the original, so the merge is refused.
        if (exact.size > 1) return null
        if (exact.isNotEmpty()) {
            // An unchanged remote value is replaced by the original local property, restoring what
            // the Android projection dropped.
            changed[exact.single().first] = original
            continue
        }
        // An edited value is only spliced back when no other local field shares this name and
        // transfer parameters.
        if (localFields.count { comparable(it) != null } != 1) return null
        val (targetIndex, editedComponents) = sameValues.singleOrNull() ?: return null
        changed[targetIndex] = original.withAndroidComponentChanges(expectedComponents, editedComponents) ?: return null
    }
    // Without altered properties the remote card is used as is.
    val remote = if (updates.isEmpty()) card else changed.asTransferCard()
    return remote.withUid(uid).keepPhotosFrom(this)?.keepAdditionalPropertiesFrom(this, androidOnly.first.mapTo(HashSet()) { it.name })
}
