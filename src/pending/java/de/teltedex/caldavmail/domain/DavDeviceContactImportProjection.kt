package de.teltedex.caldavmail.domain



/**
 * dateSourceIndices defaults to empty, so callers without dates may omit it.
 */
data class DavDeviceContactImportProjection(
    val card: VCardDocument,
    val postalLabels: List<String?>,
    val postalSourceIndices: List<Int?>,
    val dateSourceIndices: List<Int> = emptyList()
)

private fun forDeviceDateImport(property: VCardProperty): VCardProperty {
    if (!property.hasAndroidContactDateValue()) {
        return property
    }
    // More than one VALUE parameter gives null here, so the property is left unchanged.
    val kind = vCardParameters(property.header)
        .filter { (key) -> key == "VALUE" }
        .singleOrNull()
        ?.second
        ?.lowercase()
    if (kind !in setOf("date", "date-and-or-time")) {
        return property
    }
    // Only the VALUE parameter is dropped; the remaining segments keep their original spelling and
    // order.
    val parameters = vCardParameterSegments(property.header)
        .filterNot { segment ->
            segment.substringBefore('=').equals("VALUE", ignoreCase = true)
        }
    return property.copy(
        header = (listOf(property.header.substringBefore(';')) + parameters)
            .joinToString(";")
    )
}

fun VCardProperty.postalGroup(): String =
    header.substringBefore(';').substringBeforeLast('.', "").lowercase()

fun VCardProperty.postalTypes(): List<String> =
    vCardParameters(header)
        .filter { (key) -> key == "TYPE" }
        .flatMap { (_, value) -> value.lowercase().split(',') }
        .filterNot { value -> value == "pref" }
        .sorted()

private fun decodePostalLabel(value: String): String {
    val decoded = buildString(value.length) {
        var index = 0
        while (index < value.length) {
            val character = value[index++]
            // A trailing caret, or a caret before any other character, is kept literally.
            if (character != '^' || index >= value.length) {
                append(character)
            } else when (value[index]) {
                '\'' -> {
                    append('"')
                    index++
                }
                '^' -> {
                    append('^')
                    index++
                }
                'n' -> {
                    append('\n')
                    index++
                }
                else -> append(character)
            }
        }
    }
    // Caret escapes are resolved before backslash unescaping, and any CR or CRLF is normalised to
    // LF.
    return VCardDocument.unescape(decoded).replace("\r\n", "\n").replace('\r', '\n')
}

fun davDeviceContactImportProjection(
    original: VCardDocument
): DavDeviceContactImportProjection {
    original.validate()
    val postalProperties = original.properties.filter { property -> property.name == "ADR" }
    val labels = postalProperties.mapTo(mutableListOf<String?>()) { property ->
        val assignments = vCardParameters(property.header).filter { (key) -> key == "LABEL" }
        require(assignments.size <= 1) { "contacts.device_label_ambiguous" }
        assignments.singleOrNull()?.second?.let(::decodePostalLabel)
    }
    val generatedAddresses = mutableListOf<VCardProperty>()
    original.properties.filter { property -> property.name == "LABEL" }.forEach { label ->
        val matches = postalProperties.indices.filter { index ->
            if (label.postalGroup().isNotEmpty()) postalProperties[index].postalGroup() == label.postalGroup()
            else postalProperties[index].postalTypes() == label.postalTypes()
        }
        require(matches.size <= 1) { "contacts.device_label_ambiguous" }
        if (matches.isEmpty()) {
            // An unmatched LABEL only becomes a new address in a 3.0 card, and only when it has
            // non-blank text.
            require(original.values("VERSION").single() == "3.0") { "contacts.device_label_ambiguous" }
            val value = VCardDocument.unescape(label.value)
                .also { require(it.isNotBlank()) { "contacts.device_label_ambiguous" } }
            // The generated ADR keeps the LABEL's parameters and puts the text in the street
            // component, for example "Main St 1" becomes ";;Main St 1;;;;".
            generatedAddresses += VCardProperty(
                "ADR",
                "ADR${label.header.substring(label.header.indexOf(';').takeIf { it >= 0 } ?: label.header.length)}",
                ";;${VCardDocument.escape(value)};;;;"
            )
            labels += value
            return@forEach
        }
        val index = matches.single()
        // A matched LABEL may not override an inline LABEL parameter, and its types must be empty
        // or equal the address types.
        require(
            labels[index] == null && (
                label.postalTypes().isEmpty() || label.postalTypes() == postalProperties[index].postalTypes()
            )
        ) { "contacts.device_label_ambiguous" }
        labels[index] = VCardDocument.unescape(label.value)
    }
    val importRecord = original.properties.map(::forDeviceDateImport)
    val representableRecord = importRecord.filterNot(VCardProperty::isUnprojectableAndroidDate)
    // The original document is reused when nothing was rewritten or filtered, avoiding a reparse.
    val nativeInput = if (representableRecord == original.properties) original else
        VCardDocument(
            representableRecord.joinToString(separator = "\r\n", postfix = "\r\n") {
                "${it.header}:${it.value}"
            }
        ).validate()
    val native = nativeInput.androidCopyCard()
    var postalIndex = 0
    val projected = native.properties.flatMap { property ->
        if (property.name != "END") {
            listOf(property)
        } else {
            // Standalone LABEL records become addresses appended just before END.
            generatedAddresses.map(VCardProperty::forAndroidCopy) + property
        }
    }.map { property ->
        val projected = property.projectExtendedAndroidField()
        // Only these parameters survive projection; VALUE=text is kept just on date fields and
        // VALUE=uri is dropped on URL.
        val kept = vCardParameters(projected.header).filter { (key, value) ->
            when (key) {
                "ENCODING", "PREF", "TYPE", "CHARSET" -> true
                "VALUE" ->
                    (!value.equals("text", ignoreCase = true) ||
                        projected.name in setOf("BDAY", "ANNIVERSARY", "X-ANNIVERSARY")) &&
                        (!value.equals("uri", ignoreCase = true) || projected.name != "URL")
                else -> false
            }
        }
        val projectedValue = if (projected.name == "ADR") {
            // Each projected ADR takes the next label in order, so projected ADRs must line up
            // one-to-one with original ADRs followed by generated ones; the check after the loop
            // enforces that count.
            val postalLabel = labels[postalIndex++]
            // A device label replaces the address only when every structured component is blank.
            if (VCardDocument.splitComponents(projected.value).all(String::isBlank) &&
                !postalLabel.isNullOrEmpty()
            ) {
                ";;${VCardDocument.escape(postalLabel)};;;;"
            } else {
                projected.value
            }
        } else {
            projected.value
        }
        projected.copy(
            header = projected.name + kept.joinToString("") { "${';'}${it.first}=${it.second}" },
            value = projectedValue
        )
    }
    // Every label slot must have been consumed exactly once; a mismatch means the native copy
    // dropped or added addresses.
    require(postalIndex == labels.size)
    val card = VCardDocument(
        projected.joinToString(separator = "\r\n", postfix = "\r\n") {
            "${it.header}:${it.value}"
        }
    ).validate()
    // The card is rejected if the device field mapping cannot represent it.
    require(card.linkedDeviceFields() != null) { "contacts.unsupported_device_fields" }
    return DavDeviceContactImportProjection(
        card = card,
        postalLabels = labels.map { label -> label?.takeIf(String::isNotEmpty) },
        postalSourceIndices = original.properties
            .mapIndexedNotNull { index, property ->
                index.takeIf { property.name == "ADR" }
            } + generatedAddresses.map { null },
        dateSourceIndices = importRecord.mapIndexedNotNull { index, property ->
            index.takeIf { property.androidDateKind() != null && !property.isUnprojectableAndroidDate() }
        }
    )
}

/**
 * Each ADR is wrapped in a minimal 4.0 card so its device key can be derived alone; exactly one
 * ADR key is required.
 */
fun davDeviceContactPostalKeys(card: VCardDocument): List<String> =
    card.properties.filter { property -> property.name == "ADR" }.map { property ->
        val projected = VCardDocument(
            buildString {
                append("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:postal\r\nFN:postal\r\n")
                append(property.header).append(':').append(property.value).append("\r\nEND:VCARD\r\n")
            }
        )
        requireNotNull(projected.linkedDeviceFields()) { "contacts.unsupported_device_fields" }["ADR"]?.singleOrNull()
            ?: error("contacts.unsupported_device_fields")
    }

fun davDeviceContactPostalLabelsMatch(
    source: VCardDocument,
    native: VCardDocument,
    postals: List<DavDeviceContactPostal>,
    requireAbsent: Boolean = false
): Boolean {
    val projection = davDeviceContactImportProjection(source)
    val expected = davDeviceContactPostalKeys(projection.card)
        .zip(projection.postalLabels)
        .toMutableList()
    val native = davDeviceContactPostalKeys(native)
    // Postal ordinals must be exactly 0 until the native address count, each used once.
    if (postals.map { postal -> postal.ordinal }.sorted() != native.indices.toList()) {
        return false
    }
    val remaining = native.indices.map { index ->
        native[index] to postals.single { postal -> postal.ordinal == index }.formatted
    }.toMutableList()
    // Labelled expectations are matched first; an expected missing label accepts
    // any label unless requireAbsent demands that none is present.
    for ((key, label) in expected.sortedBy { (_, label) -> label == null }) {
        val index = remaining.indexOfFirst { (postalKey, formatted) ->
            postalKey == key && if (label == null) !requireAbsent || formatted.isNullOrEmpty()
                else formatted == label
        }
        if (index < 0) return false
        remaining.removeAt(index)
    }
    // Leftover native addresses mean the device has more than expected.
    return remaining.isEmpty()
}

fun davDeviceContactMetadataOnlyMatches(
    source: VCardDocument,
    baseline: DavDeviceContactBaseline
): Boolean {
    // A metadata-only change needs matching text and postal labels, with no unexpected device
    // label.
    return davDeviceContactAckTextMatches(source, baseline.textProjection(), baseline.postals) &&
        davDeviceContactPostalLabelsMatch(source, baseline.textProjection(), baseline.postals, requireAbsent = true)
}
