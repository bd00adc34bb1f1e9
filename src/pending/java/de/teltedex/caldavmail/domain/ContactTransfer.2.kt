package de.teltedex.caldavmail.domain

private lateinit var deviceTransferProperties: Set<String>
private lateinit var vCardEnvelopeProperties: Set<String>
private lateinit var androidLinkedTypes: Map<String, Set<String>>
private lateinit var androidStructuredComponentCounts: Map<String, Int>

/**
 * Returns null as soon as any property can't be carried over without losing data, so callers can
 * treat null as "not transferable" rather than getting a partial field map.
 */
internal fun VCardDocument.deviceTransferFields(
    sim: Boolean,
    linked: Boolean = false,
    sourceProperties: List<VCardProperty> = properties,
): Map<String, List<String>>? {
    val fields = mutableMapOf<String, MutableList<String>>()
    val linkedPreferred = mutableSetOf<String>()
    sourceProperties.forEach { property ->
        if (
            property.name in vCardEnvelopeProperties ||
            linked && property.name == "PHOTO"
        ) {
            return@forEach
        }
        if (property.name !in deviceTransferProperties) {
            return null
        }
        if (sim && property.name !in setOf("FN", "TEL")) {
            return null
        }
        val parameters = deviceTransferParameters(property) ?: return null
        val type = parameters.type
        if (sim && (type != null || parameters.preferred)) {
            return null
        }
        if (
            linked && type != null &&
            type !in androidLinkedTypes[property.name].orEmpty()
        ) {
            return null
        }
        // At most one preferred entry per property name survives on the linked side; a second PREF
        // of the same name returns null instead of losing that flag.
        if (
            linked && parameters.preferred &&
            (
                property.name !in androidLinkedTypes ||
                    !linkedPreferred.add(property.name)
                )
        ) {
            return null
        }
        val phone = property.name == "TEL"
        val sourceValue = if (phone) property.value.withoutTelephoneScheme() else property.value
        val value =
            if (sim && phone) {
                // SIM numbers keep only digits and other symbols; "+1 (555) 123-4567" becomes
                // "+15551234567".
                sourceValue.filterNot { it.isWhitespace() || it in "-()." }
            } else {
                sourceValue
            }
        val storedName =
            when {
                property.name == "X-ANNIVERSARY" -> "ANNIVERSARY"
                else -> property.name
            }
        val storedValues =
            when {
                property.name == "NICKNAME" ->
                    VCardDocument.decodeTextList(value)
                // Dates with a time part or no Android form are rejected rather than truncated,
                // since the stored value must round-trip exactly.
                linked && storedName in setOf("BDAY", "ANNIVERSARY") -> {
                    if (
                        value.contains('T', ignoreCase = true) ||
                        parseContactDate(value)?.androidValue == null
                    ) {
                        return null
                    }
                    listOf(parseContactDate(value)!!.androidValue!!)
                }
                linked &&
                    property.name in setOf("N", "ORG", "ADR") -> {
                    val components = VCardDocument.splitComponents(value)
                    val count =
                        when (property.name) {
                            "N" -> 5
                            "ORG" -> 2
                            else -> 7
                        }
                    // Components beyond the fixed count (5 for N, 2 for ORG, 7 for ADR) would be
                    // dropped, so any non-blank extra makes the card untransferable.
                    val suffixLost =
                        components.drop(count).any { it.isNotBlank() }
                    // ORG is exempt because its components aren't split into text lists here; for
                    // N and ADR, a component holding several comma-separated values can't fit one
                    // field.
                    val componentLost =
                        property.name != "ORG" &&
                            components.any { VCardDocument.decodeTextList(it).size != 1 }
                    if (suffixLost || componentLost) {
                        return null
                    }
                    // Pads missing trailing components with empty strings so the stored value
                    // always has exactly count parts, e.g. "Doe;John" becomes "Doe;John;;;".
                    listOf(
                        (0 until count)
                            .map { components.getOrElse(it) { "" } }
                            .joinToString(";"),
                    )
                }
                else -> listOf(value)
            }
        // A blank nickname in the list would be lost on the device, so the whole card is refused.
        if (
            property.name == "NICKNAME" &&
            storedValues.any { it.isBlank() }
        ) {
            return null
        }
        fields.getOrPut(storedName) { mutableListOf() }.addAll(
            storedValues.map {
                CollectionFields.encode(
                    arrayOf(it, type ?: "", parameters.preferred.toString()),
                )
            },
        )
    }
    // Exactly one FN is required; zero or several display names can't be mapped to a single
    // contact name.
    if (fields["FN"]?.size != 1) {
        return null
    }
    if (sim && fields["TEL"]?.size != 1) {
        return null
    }
    // Only one structured name can be stored on the linked side, so a second N would silently drop
    // data.
    if (linked && fields["N"].orEmpty().size > 1) {
        return null
    }
    // Values are sorted so two cards with the same fields compare equal regardless of property
    // order.
    return fields.mapValues { (_, values) -> values.sorted() }
}

/** Canonically normalized contact fields, or null when data would be lost. */
fun VCardDocument.linkedDeviceFields(
    sim: Boolean = false,
): Map<String, List<String>>? =
    if (sim) {
        simTransferCard()?.deviceTransferFields(sim = true)
    } else {
        deviceTransferFields(sim = false, linked = true)
    }

internal fun VCardProperty.isAdditionalAndroidProperty(): Boolean =
    name !in deviceTransferProperties &&
        name !in vCardEnvelopeProperties &&
        name != "PHOTO"

fun VCardProperty.androidDateKind(): String? =
    when (name) {
        "BDAY" -> "BDAY"
        "ANNIVERSARY", "X-ANNIVERSARY" -> "ANNIVERSARY"
        else -> null
    }

fun VCardProperty.hasAndroidContactDateValue(): Boolean =
    androidDateKind() != null &&
        !value.contains('T', ignoreCase = true) &&
        parseContactDate(value) != null

fun VCardProperty.isUnprojectableAndroidDate(): Boolean =
    androidDateKind() != null &&
        (
            deviceTransferParameters(this) == null ||
                !hasAndroidContactDateValue()
            )

fun VCardProperty.projectExtendedAndroidField(): VCardProperty {
    val componentCount = androidStructuredComponentCounts[name]
        ?: return this
    val components = VCardDocument.splitComponents(value)
    if (components.drop(componentCount).all(String::isBlank)) {
        return this
    }
    fun extended(index: Int): List<String> =
        projectExtendedAndroidFieldValues(components, index)
    return copy(
        value = (0 until componentCount).joinToString(";") { index ->
            VCardDocument.escape(
                when {
                    // Extra N components 5 and 6 are merged into family name and suffix, with
                    // duplicates removed, so their text stays visible within the five standard
                    // parts.
                    name == "N" && index == 0 ->
                        (extended(index) + extended(5))
                            .distinct()
                            .joinToString(" ")
                    name == "N" && index == 4 ->
                        (extended(index) + extended(6))
                            .distinct()
                            .joinToString(" ")
                    // Street falls back to components 11 and 10, then 16, only when the standard
                    // street part is empty.
                    name == "ADR" && index == 2 && extended(index).isEmpty() -> {
                        val complete = extended(11) + extended(10)
                        complete.ifEmpty { extended(16) }.joinToString(" ")
                    }
                    else ->
                        extended(index)
                            .joinToString(if (name == "N") " " else ", ")
                },
            )
        },
    )
}

internal fun List<VCardProperty>.asTransferCard(): VCardDocument =
    VCardDocument(
        joinToString(separator = "\r\n", postfix = "\r\n") { property ->
            VCardDocument.fold(property.render())
        },
    ).validate()

fun VCardProperty.withAndroidComponentChanges(
    expected: List<String>,
    edited: List<String>,
): VCardProperty? {
    // expected and edited must be at least as long as the component list covers; indexing assumes
    // edited has expected.size entries.
    val components = VCardDocument.splitComponents(value).toMutableList()
    (0 until expected.size).forEach { component ->
        if (edited[component] == expected[component]) {
            return@forEach
        }
        val mergedAndroidValue =
            when (name) {
                "N" ->
                    component == 0 && withAndroidComponentChangesHasAnyPart(components, 5) ||
                        component == 4 && withAndroidComponentChangesHasAnyPart(components, 6)
                "ADR" ->
                    component == 2 && withAndroidComponentChangesHasAnyPart(components, 10, 11, 16) ||
                        component == 3 && withAndroidComponentChangesHasAnyPart(components, 14, 15)
                else -> false
            }
        // An edit is refused when the component it touches also carries merged extended parts or
        // holds a multi-valued list, because writing it back would overwrite data the device never
        // showed.
        if (
            mergedAndroidValue ||
            VCardDocument.decodeTextList(components[component]).size > 1 ||
            VCardDocument.decodeTextList(edited[component]).size > 1
        ) {
            return null
        }
        components[component] = edited[component]
    }
    return copy(value = components.joinToString(";"))
}
