package de.teltedex.caldavmail.domain

private val deviceTransferProperties: Set<String> =
    (commonVCardProperties + setOf("ORG", "ROLE", "TITLE", "CATEGORIES")) - "LOGO"
private val vCardEnvelopeProperties = setOf("BEGIN", "VERSION", "END")

private val androidLinkedTypes: Map<String, Set<String>> = mapOf(
"TEL" to setOf("home", "home-fax", "work", "work-fax", "other", "mobile", "fax-other", "asst", "callback", "car", "company-main", "isdn", "main", "other-fax", "radio", "tty-tdd", "work-mobile", "work-pager", "pager", "msg", "voice", "textphone", "video", "bbs", "modem", "assistant"),
"EMAIL" to setOf("home", "work", "other", "internet"),
"URL" to setOf("homepage", "blog", "profile", "home", "work", "ftp", "other"),
"SOCIALPROFILE" to setOf("twitter", "facebook", "instagram", "linkedin", "mastodon"),
)

/** Projects the properties of a vCard 4.0 card to the forms Android can store. */
fun VCardDocument.linkedAndroidTransferCard(): VCardDocument {
    // Cards that are not exactly 4.0, or that carry several VERSION values, pass through
    // unchanged.
    if (values("VERSION").singleOrNull() != "4.0") return this
    val source = properties
    val projected = source.filterNot { it.isUnprojectableAndroidDate() }
        .map { it.projectExtendedAndroidField() }
    // This returns the same instance when no property was dropped or rewritten.
    return if (projected == source) this else projected.asTransferCard()
}

/** Produces the stock-Android copy card: keeps only fields Android stores and marks at most one preferred value per property name. */
fun VCardDocument.androidCopyCard(): VCardDocument {
    val transfer = linkedAndroidTransferCard()
    val supportedProperties = transfer.properties.filter {
        it.name in deviceTransferProperties || it.name in vCardEnvelopeProperties
    }.map(VCardProperty::forAndroidCopy)
    // This reads the version of the receiver, not of the projected card.
    val h40 = values("VERSION").singleOrNull() == "4.0"
    val preferredRank = supportedProperties.map { property ->
        val rank = property.header.vCardParameters()
            .filter { it.first == "PREF" }
            .singleOrNull()
            ?.second
            ?.takeIf { it.matches(Regex("[0-9]{1,2}|100")) }
            ?.toIntOrNull()
            ?.takeIf { it in 1..100 && (h40 || it == 1) }
        rank
    }
    val candidates = supportedProperties.indices.filter {
        preferredRank[it] != null && androidLinkedTypes.containsKey(supportedProperties[it].name)
    }
    val preferredGroups = candidates
        .groupBy { supportedProperties[it].name }
    // Per property name the lowest rank wins, and a tie at that rank makes singleOrNull yield
    // null, so no value of that name stays preferred.
    val preferred = preferredGroups.values.mapNotNull { indices ->
        indices.minOf { requireNotNull(preferredRank[it]) }.let { bestRank ->
            indices.filter { preferredRank[it] == bestRank }.singleOrNull()
        }
    }.toSet()
    // Properties without a usable rank keep their header; ranked ones lose every PREF, and only
    // the single winner gets PREF=1 back, so each name carries at most one.
    val stockAndroidSafe = supportedProperties.mapIndexed { index, property ->
        if (preferredRank[index] == null) return@mapIndexed property
        val parameters = property.header.vCardParameterSegments()
            .filterNot { it.substringBefore('=').equals("PREF", true) }
        val header = listOf(property.name, *parameters.toTypedArray()) +
            if (index in preferred) listOf("PREF=1") else emptyList()
        property.copy(header = header.joinToString(";"))
    }
    return stockAndroidSafe.asTransferCard()
}

/** Drops the default and "pref" TYPE values, turning a "pref" type into PREF=1 when no PREF is present. */
fun VCardProperty.forAndroidCopy(): VCardProperty {
    val fallbackType = when (name) {
        "EMAIL" -> "internet"
        "TEL" -> "voice"
        else -> null
    }
    // If parsing the parameters throws, a plain split on ';' is used instead, and drop(1) removes
    // the property name.
    val segments = runCatching { header.vCardParameterSegments() }
        .getOrElse { header.split(';').drop(1) }
    val parameters = buildList {
        segments.forEach { segment ->
            if (!segment.startsWith("TYPE=", true)) {
                add(segment)
            } else {
                val originalTypes = segment.substringAfter('=')
                    .removeSurrounding("\"")
                    .split(',')
                    .map { it.lowercase() }
                val hadPreferredMarker = "pref" in originalTypes
                val preservedTypes = originalTypes
                    .filterNot { it == fallbackType || it == "pref" }
                if (preservedTypes.isNotEmpty()) {
                    add("TYPE=${preservedTypes.joinToString(",")}")
                }
                // This checks the original segments, so an explicit PREF of any value blocks the
                // added PREF=1.
                if (hadPreferredMarker && segments.none { it.startsWith("PREF=", true) }) {
                    add("PREF=1")
                }
            }
        }
    }
    return copy(header = listOf(name, *parameters.toTypedArray()).joinToString(";"))
}

/** Exports what Android can store, using the v4.0 projection as the baseline. */
fun VCardDocument.linkedDeviceExportFields(sim: Boolean): Map<String, List<String>>? {
    // SIM export skips the 4.0 projection entirely.
    if (sim) return linkedDeviceFields(true)
    val transfer = linkedAndroidTransferCard()
    val serialized = transfer.properties.filterNot { it.isAdditionalAndroidProperty() }
    return transfer.deviceTransferFields(sim = false, linked = true, sourceProperties = serialized)
}

/** Fingerprints the linked device fields of the card. */
fun VCardDocument.linkedDeviceFingerprint(sim: Boolean = false): String? =
    linkedDeviceFields(sim)?.linkedDeviceFingerprint()

/** Fingerprints the fields exported to the device. */
fun VCardDocument.linkedDeviceExportFingerprint(sim: Boolean): String? =
    linkedDeviceExportFields(sim)?.linkedDeviceFingerprint()

/** Fingerprints the linked fields, plus a variant without N to accept a readback
 * that lost the structured name. */
fun VCardDocument.linkedDeviceReadbackFingerprints(sim: Boolean): Set<String> {
    val fields = linkedDeviceFields(sim) ?: return emptySet()
    val full = fields.linkedDeviceFingerprint()
    // Without N there is no second variant, so a single fingerprint is returned.
    if (!fields.containsKey("N")) return setOf(full)
    return setOf(full, (fields - "N").linkedDeviceFingerprint())
}

/** Full round-tripped equality, with the exact Structured-Name tolerance. */
fun Map<String, List<String>>.matchesLinkedDeviceReadback(
    actual: Map<String, List<String>>?,
): Boolean = actual != null && (this == actual || (!containsKey("N") && this == (actual - "N")))
