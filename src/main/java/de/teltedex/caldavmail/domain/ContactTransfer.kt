/*
 * Decides which vCard properties can be carried to a device contact source (an Android account or
 * a SIM) without losing data, and turns those properties into sorted field maps that can be
 * compared and fingerprinted. Cards first go through a projection (simTransferCard,
 * linkedAndroidTransferCard or androidCopyCard). deviceTransferFields then gives the expected
 * field map. saveAndVerifyContact or matchesLinkedDeviceReadback compares it with what the device
 * reads back, and only then does removeConfirmedTransferSource remove a moved source. The three
 * transfer entry points count completed, failed and removal-unconfirmed contacts.
 * transferContactsToDevice runs under the repository's linkedSourceSyncMutex, and for linked moves
 * reserves a creation claim, synchronizes and rechecks before it writes.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Property names that can go to a device; deviceTransferFields returns null for a card holding any
 * other name, except the envelope properties and, in linked mode, PHOTO.
 */
private val deviceTransferProperties = setOf("FN", "N", "EMAIL", "TEL", "ORG", "TITLE", "ROLE", "URL", "ADR", "NOTE", "BDAY", "ANNIVERSARY", "X-ANNIVERSARY", "NICKNAME")
/**
 * Envelope properties are skipped in field maps and containment checks, but androidCopyCard keeps
 * them on the card it writes.
 */
private val vCardEnvelopeProperties = setOf("BEGIN", "END", "UID", "VERSION")
/**
 * TYPE values allowed in linked mode, in the sorted, comma-joined form that
 * deviceTransferParameters produces; for example, a TEL typed only "fax" is rejected, while
 * "fax,home" passes. The keys are also the only names that may keep a preferred mark in linked
 * mode and in androidCopyCard.
 */
private val androidLinkedTypes = mapOf("TEL" to setOf("home", "work", "cell", "fax,home", "fax,work", "cell,work", "other"), "EMAIL" to setOf("home", "work", "cell", "other"), "ADR" to setOf("home", "work", "other"), "URL" to setOf("home", "work", "other"))
/**
 * Number of structured components Android keeps for N and ADR; projectExtendedAndroidField folds
 * text from later components into these.
 */
private val androidStructuredComponentCounts = mapOf("N" to 5, "ADR" to 7)

// A failed removal counts as not removed; cancellation is passed on.
internal suspend fun removeConfirmedTransferSource(remove: suspend () -> Boolean): Boolean = try {
    remove()
} catch (cancelled: CancellationException) {
    // Rethrown before the general catch, because CancellationException is itself an Exception and
    // would otherwise become a plain false.
    throw cancelled
} catch (e: Exception) {
    false
}

// The third encoded payload field holds the raw vCard.
internal fun CollectionRecord.matchesTransferContact(contact: AddressBookContact): Boolean =
    conflict == null && CollectionFields.decode(payload).getOrNull(2) == contact.card.raw

/**
 * Reduces a card to the display name, the single phone number and the UID. The result is null when
 * the card has no TEL, more than one TEL, or one blank TEL. For example, "tel:+49 30 1234" becomes
 * the phone "+49 30 1234".
 */
fun VCardDocument.simTransferCard(): VCardDocument? {
    val phone = values("TEL").singleOrNull()?.takeIf(String::isNotBlank) ?: return null
    return VCardDocument.create(displayName, phone = phone.withoutTelephoneScheme(), uid = uid)
}

/**
 * The prefix match ignores case, so "TEL:123" and "tel:123" both become "123"; a value without the
 * prefix is returned unchanged.
 */
internal fun String.withoutTelephoneScheme() = if (startsWith("tel:", ignoreCase = true)) substring(4) else this

/**
 * Multiset containment: each non-envelope source property has to remove one equal property from
 * the target copy. Two equal source properties therefore need two equal target properties, and one
 * missing match makes the result false.
 */
fun VCardDocument.containsTransferFields(source: VCardDocument): Boolean {
    val target = properties.filterNot { it.name in vCardEnvelopeProperties }.toMutableList()
    return source.properties.filterNot { it.name in vCardEnvelopeProperties }.all(target::remove)
}

/**
 * Parses the property's parameters into a type and a preferred flag, or returns null for any
 * parameter a device could not keep. For example, "TEL;TYPE=WORK,CELL;PREF=1" gives the type
 * "cell,work" with preference true.
 */
fun deviceTransferParameters(property: VCardProperty): DeviceTransferParameters? {
    // The whole header is uppercased, so parameter names and values are matched in upper case
    // here; TYPE values are lowercased again below.
    val segments = property.header.uppercase().split(';')
    // A header whose first segment is not exactly the property name, such as one with a group
    // prefix, is rejected.
    if (segments.first() != property.name) return null
    val parameters = segments.drop(1)
    // Two parameters with the same name, for example two TYPE segments, make the result null.
    if (parameters.map { it.substringBefore('=') }.distinct().size != parameters.size) return null
    var type: String? = null
    var preference = false
    for (parameter in parameters) {
        when {
            // Only the exact value 1 is accepted as preference, and FN and N can never be
            // preferred, so such a PREF falls through to the null branch.
            parameter == "PREF=1" && property.name !in setOf("FN", "N") -> preference = true
            parameter.startsWith("TYPE=") && property.name in setOf("TEL", "EMAIL", "ADR", "URL") -> {
                val values = parameter.substringAfter('=').lowercase().split(',')
                // Each type word must be one of these five and must appear only once; for example,
                // "home,home" is rejected.
                if (values.any { it !in setOf("home", "work", "cell", "fax", "other") } || values.distinct().size != values.size) return null
                // Sorting makes the same set of types give one string in any order, so "WORK,HOME"
                // becomes "home,work".
                type = values.sorted().joinToString(",")
            }
            // VALUE parameters are accepted only on TEL. VALUE=URI is accepted only when the value
            // carries a tel: prefix, which withoutTelephoneScheme strips later.
            property.name == "TEL" && parameter == "VALUE=TEXT" -> Unit
            property.name == "TEL" && parameter == "VALUE=URI" && property.value.startsWith("tel:", ignoreCase = true) -> Unit
            else -> return null
        }
    }
    // The type stays null when no TYPE parameter was present.
    return DeviceTransferParameters(type, preference)
}


/**
 * Builds a map from stored property name to the sorted, encoded triples (value, type, preferred),
 * or returns null as soon as one property could not be carried exactly. In sim mode only FN and
 * TEL without parameters are allowed. In linked mode Android's limits on types, preferences, dates
 * and structured components also apply. sourceProperties lets callers pass a filtered or projected
 * list instead of the card's own properties.
 */
internal fun VCardDocument.deviceTransferFields(
    sim: Boolean,
    linked: Boolean = false,
    sourceProperties: List<VCardProperty> = properties,
): Map<String, List<String>>? {
    val fields = mutableMapOf<String, MutableList<String>>()
    // Names that already had a preferred value in linked mode; a second preferred value of the
    // same name makes the result null.
    val linkedPreferred = mutableSetOf<String>()
    sourceProperties.forEach { property ->
        if (
            property.name in vCardEnvelopeProperties ||
            linked && property.name == "PHOTO"
        ) {
            // Envelope properties are always skipped; PHOTO is skipped only in linked mode, and
            // any other mode rejects it below.
            return@forEach
        }
        if (property.name !in deviceTransferProperties) {
            // A single unsupported property makes the whole card untransferable.
            return null
        }
        // A SIM keeps only the display name and phone numbers.
        if (sim && property.name !in setOf("FN", "TEL")) {
            return null
        }
        val parameters = deviceTransferParameters(property) ?: return null
        val type = parameters.type
        // SIM fields may carry no TYPE and no PREF.
        if (sim && (type != null || parameters.preferred)) {
            return null
        }
        // A type is set only for TEL, EMAIL, ADR and URL, so in linked mode this checks those
        // names against androidLinkedTypes.
        if (
            linked && type != null &&
            type !in androidLinkedTypes[property.name].orEmpty()
        ) {
            return null
        }
        // In linked mode, a preferred value is allowed only for names in androidLinkedTypes and
        // only once per name; for example, ORG;PREF=1 is rejected.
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
                // SIM numbers lose whitespace, hyphens, brackets and dots: "+49 (30) 123-45"
                // becomes "+493012345".
                sourceValue.filterNot { it.isWhitespace() || it in "-()." }
            } else {
                sourceValue
            }
        val storedName =
            when {
                // X-ANNIVERSARY is stored as ANNIVERSARY, so both spellings compare equal.
                property.name == "X-ANNIVERSARY" -> "ANNIVERSARY"
                else -> property.name
            }
        val storedValues =
            when {
                // A nickname list is split into its values, and each value is stored as its own
                // entry.
                property.name == "NICKNAME" ->
                    VCardDocument.decodeTextList(value)
                // Linked dates must be date-only (no 'T') and must parse to a non-null
                // androidValue; otherwise the card is rejected.
                linked && storedName in setOf("BDAY", "ANNIVERSARY") -> {
                    if (
                        value.contains('T', ignoreCase = true) ||
                        parseContactDate(value)?.androidValue == null
                    ) {
                        return null
                    }
                    // Both non-null assertions are covered by the check above.
                    listOf(parseContactDate(value)!!.androidValue!!)
                }
                linked &&
                    property.name in setOf("N", "ORG", "ADR") -> {
                    val components = VCardDocument.splitComponents(value)
                    // These literal counts match androidStructuredComponentCounts for N and ADR,
                    // and add 2 for ORG.
                    val count =
                        when (property.name) {
                            "N" -> 5
                            "ORG" -> 2
                            else -> 7
                        }
                    // Text past the kept components would be lost; for example, an ADR with text
                    // in an eighth component gives null.
                    val suffixLost =
                        components.drop(count).any { it.isNotBlank() }
                    // For N and ADR, every component must decode to exactly one list value,
                    // because a comma list would not survive on the device; ORG is exempt.
                    val componentLost =
                        property.name != "ORG" &&
                            components.any { VCardDocument.decodeTextList(it).size != 1 }
                    if (suffixLost || componentLost) {
                        return null
                    }
                    // The value is padded or cut to exactly count components, so N "Doe;Jane" is
                    // stored as "Doe;Jane;;;".
                    listOf(
                        (0 until count)
                            .map { components.getOrElse(it) { "" } }
                            .joinToString(";"),
                    )
                }
                else -> listOf(value)
            }
        // A nickname list with a blank entry is rejected rather than stored with that entry
        // dropped.
        if (
            property.name == "NICKNAME" &&
            storedValues.any { it.isBlank() }
        ) {
            return null
        }
        // Each value is encoded with its type, or "" when it has none, and its preferred flag as
        // "true" or "false".
        fields.getOrPut(storedName) { mutableListOf() }.addAll(
            storedValues.map {
                CollectionFields.encode(
                    *arrayOf(it, type ?: "", parameters.preferred.toString()),
                )
            },
        )
    }
    // Exactly one display name is required; none or several give null.
    if (fields["FN"]?.size != 1) {
        return null
    }
    // A SIM card needs exactly one phone number.
    if (sim && fields["TEL"]?.size != 1) {
        return null
    }
    // Linked mode allows at most one structured name.
    if (linked && fields["N"].orEmpty().size > 1) {
        return null
    }
    // Values are sorted, so map equality does not depend on the order of the properties.
    return fields.mapValues { (_, values) -> values.sorted() }
}

/** Canonically normalized contact fields, or null when data would be lost. */
fun VCardDocument.linkedDeviceFields(
    sim: Boolean = false,
): Map<String, List<String>>? =
    if (sim) {
        // In sim mode the card is first reduced to FN and its single TEL, then checked; a card
        // without a single usable number gives null.
        simTransferCard()?.deviceTransferFields(sim = true)
    } else {
        // Outside sim mode the card's own properties are checked with Android's linked limits.
        deviceTransferFields(sim = false, linked = true)
    }

/**
 * Properties that neither go to the device nor are envelope or PHOTO; mergeLinkedAndroidFields
 * keeps them from the local card, and linkedDeviceExportFields leaves them out.
 */
internal fun VCardProperty.isAdditionalAndroidProperty(): Boolean =
    name !in deviceTransferProperties &&
        name !in vCardEnvelopeProperties &&
        name != "PHOTO"

/**
 * Both anniversary spellings map to one kind, so a local X-ANNIVERSARY and a remote ANNIVERSARY
 * count as the same date.
 */
fun VCardProperty.androidDateKind(): String? =
    when (name) {
        "BDAY" -> "BDAY"
        "ANNIVERSARY", "X-ANNIVERSARY" -> "ANNIVERSARY"
        else -> null
    }

/**
 * True only for a date property whose value has no time part and is accepted by parseContactDate.
 */
fun VCardProperty.hasAndroidContactDateValue(): Boolean =
    androidDateKind() != null &&
        !value.contains('T', ignoreCase = true) &&
        parseContactDate(value) != null

/**
 * A date property whose parameters or value cannot be carried; linkedAndroidTransferCard drops
 * these from vCard 4.0 cards.
 */
fun VCardProperty.isUnprojectableAndroidDate(): Boolean =
    androidDateKind() != null &&
        (
            deviceTransferParameters(this) == null ||
                !hasAndroidContactDateValue()
            )

/**
 * For N or ADR with text past the kept components, folds that text into the kept ones; any other
 * property is returned unchanged. For example, N "Doe;Jane;;;;X;Y" gives "Doe X;Jane;;;Y", because
 * component 5 joins component 0 and component 6 joins component 4.
 */
fun VCardProperty.projectExtendedAndroidField(): VCardProperty {
    val componentCount = androidStructuredComponentCounts[name]
        ?: return this
    val components = VCardDocument.splitComponents(value)
    // With nothing past the kept components, the same instance is returned, so
    // linkedAndroidTransferCard's equality check sees no change.
    if (components.drop(componentCount).all(String::isBlank)) {
        return this
    }
    // Values are unescaped here and escaped again when the result is built below.
    fun extended(index: Int): List<String> =
        projectExtendedAndroidFieldValues(components, index)
    return copy(
        value = (0 until componentCount).joinToString(";") { index ->
            VCardDocument.escape(
                when {
                    // distinct() keeps an extra value that repeats the family name from being
                    // appended twice.
                    name == "N" && index == 0 ->
                        (extended(index) + extended(5))
                            .distinct()
                            .joinToString(" ")
                    name == "N" && index == 4 ->
                        (extended(index) + extended(6))
                            .distinct()
                            .joinToString(" ")
                    // An empty ADR component 2 is filled from components 11 and then 10, or from
                    // 16 when both of those are empty.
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

// The values of one structured component, split at its commas and unescaped; blank ones are left out.
private fun projectExtendedAndroidFieldValues(components: List<String>, index: Int): List<String> =
    VCardDocument.splitComponents(components.getOrElse(index) { "" }, ',')
        .map(VCardDocument::unescape)
        .filter(String::isNotBlank)

// Whether any of the given structured components holds text.
private fun withAndroidComponentChangesHasAnyPart(components: List<String>, vararg indices: Int): Boolean =
    indices.any { components.getOrNull(it)?.isNotBlank() == true }

/**
 * Renders the property as one unfolded content line, "header:value".
 */
internal fun VCardProperty.render(): String = "$header:$value"

// Folded at 74 characters with a single space on each continuation line, as VCardDocument folds.
internal fun VCardDocument.Companion.fold(line: String): String = line.chunked(74).joinToString(separator = "\r\n ")

/**
 * Joins the folded lines with CRLF, ending with a trailing CRLF, and returns the document after
 * validate().
 */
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
    // expected and edited must be at least as long as the component list covers; missing trailing
    // entries of edited count as empty components.
    val components = VCardDocument.splitComponents(value).toMutableList()
    (0 until expected.size).forEach { component ->
        val editedComponent = edited.getOrElse(component) { "" }
        // An unchanged component keeps its original text, escapes included, so the edit never
        // touches it.
        if (editedComponent == expected[component]) {
            return@forEach
        }
        // True when the edited component's Android value was built from later components of the
        // original that hold text; such an edit cannot be mapped back, so the merge gives null.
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
        // A component that holds, or would hold, more than one list value cannot be mapped either.
        if (
            mergedAndroidValue ||
            VCardDocument.decodeTextList(components[component]).size > 1 ||
            VCardDocument.decodeTextList(editedComponent).size > 1
        ) {
            return null
        }
        components[component] = editedComponent
    }
    // Components past expected.size, including any extra ones that were folded for Android, are
    // rejoined unchanged.
    return copy(value = components.joinToString(";"))
}

/** Projects the properties of a vCard 4.0 card to the forms Android can store. */
fun VCardDocument.linkedAndroidTransferCard(): VCardDocument {
    // Only single-version 4.0 cards are projected; every other card is returned unchanged.
    if (values("VERSION").singleOrNull() != "4.0") return this
    val source = properties
    // Dates that cannot be carried are dropped, and N and ADR have their extra components folded
    // into the kept ones.
    val projected = source.filterNot { it.isUnprojectableAndroidDate() }
        .map { it.projectExtendedAndroidField() }
    // An unchanged property list returns the same document, so it is not re-serialized.
    return if (projected == source) this else projected.asTransferCard()
}

/** Produces the stock-Android copy card: keeps only fields Android stores and marks at most one preferred value per property name. */
fun VCardDocument.androidCopyCard(): VCardDocument {
    val transfer = linkedAndroidTransferCard()
    // Only transferable and envelope properties are kept, each with its default TYPE values
    // removed by forAndroidCopy.
    val supportedProperties = transfer.properties.filter {
        it.name in deviceTransferProperties || it.name in vCardEnvelopeProperties
    }.map(VCardProperty::forAndroidCopy)
    val isVCard4 = values("VERSION").singleOrNull() == "4.0"
    // The rank comes from exactly one PREF parameter whose value is 1–100; the regex rejects forms
    // such as "007". Cards other than 4.0 accept only rank 1.
    val preferredRank = supportedProperties.map { property ->
        val rank = vCardParameters(property.header)
            .filter { it.first == "PREF" }
            .singleOrNull()
            ?.second
            ?.takeIf { it.matches(Regex("[0-9]{1,2}|100")) }
            ?.toIntOrNull()
            ?.takeIf { it in 1..100 && (isVCard4 || it == 1) }
        rank
    }
    // Only properties named in androidLinkedTypes compete for the single preferred mark.
    val candidates = supportedProperties.indices.filter {
        preferredRank[it] != null && androidLinkedTypes.containsKey(supportedProperties[it].name)
    }
    val preferredGroups = candidates
        .groupBy { supportedProperties[it].name }
    // Per name, the lowest rank wins, and a tie leaves no winner. For example, TEL PREF=1 and TEL
    // PREF=2 keep PREF=1 on the first, while two TEL PREF=1 lose both marks.
    val preferred = preferredGroups.values.mapNotNull { indices ->
        indices.minOf { requireNotNull(preferredRank[it]) }.let { bestRank ->
            indices.filter { preferredRank[it] == bestRank }.singleOrNull()
        }
    }.toSet()
    // Properties with a valid rank have every PREF parameter removed, and only the winner gets
    // PREF=1 back. A property without a valid rank is left as it is.
    val stockAndroidSafe = supportedProperties.mapIndexed { index, property ->
        if (preferredRank[index] == null) return@mapIndexed property
        val parameters = vCardParameterSegments(property.header)
            .filterNot { it.substringBefore('=').equals("PREF", true) }
        // The header is rebuilt from the name and the remaining parameters, in their original
        // order.
        val header = listOf(property.name, *parameters.toTypedArray()) +
            if (index in preferred) listOf("PREF=1") else emptyList()
        property.copy(header = header.joinToString(";"))
    }
    return stockAndroidSafe.asTransferCard()
}

/** Drops the default and "pref" TYPE values, turning a "pref" type into PREF=1 when no PREF is present. */
fun VCardProperty.forAndroidCopy(): VCardProperty {
    // The default type of each name: internet for EMAIL and voice for TEL. It is dropped because
    // it adds nothing on the device.
    val fallbackType = when (name) {
        "EMAIL" -> "internet"
        "TEL" -> "voice"
        else -> null
    }
    // When vCardParameterSegments throws, the header is split at every ';' and its first segment
    // dropped.
    val segments = runCatching { vCardParameterSegments(header) }
        .getOrElse { header.split(';').drop(1) }
    val parameters = buildList {
        segments.forEach { segment ->
            if (!segment.startsWith("TYPE=", true)) {
                add(segment)
            } else {
                // Quotes are removed and the values lowercased, so "VOICE" also counts as the
                // default.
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
                // A "pref" type becomes PREF=1 only when no PREF parameter is present. For
                // example, "TEL;TYPE=voice,pref,cell" becomes "TEL;TYPE=cell;PREF=1".
                if (hadPreferredMarker && segments.none { it.startsWith("PREF=", true) }) {
                    add("PREF=1")
                }
            }
        }
    }
    // A TYPE parameter with nothing left is dropped, not written empty.
    return copy(header = listOf(name, *parameters.toTypedArray()).joinToString(";"))
}

/** Exports what Android can store, using the v4.0 projection as the baseline. */
fun VCardDocument.linkedDeviceExportFields(sim: Boolean): Map<String, List<String>>? {
    // For a SIM, the export equals the linked fields.
    if (sim) return linkedDeviceFields(true)
    val transfer = linkedAndroidTransferCard()
    // Additional properties are left out here, because deviceTransferFields would reject the whole
    // card for them.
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
    // A card that cannot be carried yields no fingerprints.
    val fields = linkedDeviceFields(sim) ?: return emptySet()
    val full = fields.linkedDeviceFingerprint()
    if (!fields.containsKey("N")) return setOf(full)
    // The second fingerprint matches a readback in which the device dropped N.
    return setOf(full, (fields - "N").linkedDeviceFingerprint())
}

/** Full round-tripped equality, with the exact Structured-Name tolerance. */
fun Map<String, List<String>>.matchesLinkedDeviceReadback(
    actual: Map<String, List<String>>?,
): Boolean = actual != null && (this == actual || (!containsKey("N") && this == (actual - "N")))

/** Returns a stable fingerprint of a field map, independent of the order of its entries. */
internal fun Map<String, List<String>>.linkedDeviceFingerprint(): String {
    // Entries are sorted by name, and each one is encoded as its name followed by its values.
    val fields = entries.sortedBy { it.key }
        .map { (name, values) -> CollectionFields.encode(name, *values.toTypedArray()) }
    // The encoded list is passed to importedVCardUid, whose result serves as the fingerprint.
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
    // The remote card must have exactly one non-blank phone number.
    val number = card.values("TEL").singleOrNull()?.takeIf { it.isNotBlank() } ?: return null
    // The local card must also have exactly one TEL; otherwise the merge gives null.
    if (values("TEL").size != 1) return null
    val phone = contactFields().singleOrNull { it.kind == VCardContactFieldKind.TEL } ?: return null
    // The local card is rebuilt through withContactFields with the remote display name and only
    // the phone field replaced, then validated.
    return withContactFields(card.displayName, listOf(
        phone.copy(values = listOf(listOf(number)))
    )).validate()
}

/** Splices remote changes into only the property that produced an Android field. */
fun VCardDocument.mergeLinkedAndroidFields(card: VCardDocument): VCardDocument? {
    // Only vCard 4.0 cards are projected, matching linkedAndroidTransferCard.
    val projectDates = values("VERSION").singleOrNull() == "4.0"
    // The first list holds what stays local only (additional properties, and unprojectable dates
    // for 4.0); the second holds what the device carried.
    val androidOnly = properties.partition {
        it.isAdditionalAndroidProperty() || (projectDates && it.isUnprojectableAndroidDate())
    }
    val dates = androidOnly.first.mapNotNull { it.androidDateKind() }.toSet()
    // A remote date of a kind kept back locally would compete with it, so the merge gives null.
    if (card.properties.any { it.androidDateKind() in dates }) return null
    val localFields = if (projectDates) androidOnly.second.map { it.projectExtendedAndroidField() } else androidOnly.second
    // The local carried properties must still form a valid linked field map.
    deviceTransferFields(sim = false, linked = true, sourceProperties = localFields) ?: return null

    // Pairs of original and projected properties where projection changed N or ADR; the remote
    // card holds the projected form of these.
    val updates = androidOnly.second.zip(localFields).filterNot { (original, projected) -> original == projected }
    val changed = card.properties.toMutableList()
    for ((original, expected) in updates) {
        // getValue cannot fail, because projectExtendedAndroidField changes only names listed in
        // androidStructuredComponentCounts.
        val components = androidStructuredComponentCounts.getValue(expected.name)
        val expectedComponents = VCardDocument.splitComponents(expected.value)
        val expectedParameters = deviceTransferParameters(expected)
        // Components of a property with the projected field's name and transfer parameters, or null for any other property.
        fun comparable(field: VCardProperty): List<String>? =
            if (field.name != expected.name || deviceTransferParameters(field) != expectedParameters) null
            else VCardDocument.splitComponents(field.value).takeIf { it.size <= components }

        // The projected value must identify exactly one local property; otherwise the remote
        // counterpart is ambiguous.
        val originalMatches = localFields.count { comparable(it) == expectedComponents }
        if (originalMatches != 1) return null
        val sameValues = changed.indices.mapNotNull { index ->
            comparable(changed[index])?.let { index to it }
        }
        // A remote property still equal to the projection gets the original back, which restores
        // the folded components.
        val exact = sameValues.filter { (_, parts) -> parts == expectedComponents }
        if (exact.size > 1) return null
        if (exact.isNotEmpty()) {
            changed[exact.single().first] = original
            continue
        }
        // When the remote value was edited, the local card may hold only one property of that name
        // and those parameters, so it is clear which one changed.
        if (localFields.count { comparable(it) != null } != 1) return null
        val (targetIndex, editedComponents) = sameValues.singleOrNull() ?: return null
        // The edit is applied to the original's components, and the merge gives null when
        // withAndroidComponentChanges cannot map it.
        changed[targetIndex] = original.withAndroidComponentChanges(expectedComponents, editedComponents) ?: return null
    }
    // Without updates, the remote card is used as it is, with no re-serialization.
    val remote = if (updates.isEmpty()) card else changed.asTransferCard()
    // The result keeps the local UID and passes through keepPhotosFrom and
    // keepAdditionalPropertiesFrom with the names of the local-only properties; keepPhotosFrom may
    // yield null.
    return remote.withUid(uid).keepPhotosFrom(this)?.keepAdditionalPropertiesFrom(this, androidOnly.first.mapTo(HashSet()) { it.name })
}

fun VCardDocument.linkedSourceMatchKeys(sim: Boolean): Set<String> {
    val base = contactMatchKeys()
    if (!sim) return base
    // For SIM sources, the single TEL entry of the SIM field map adds an extra "sim-phone" match
    // key; without one, only the base keys are used.
    val number = linkedDeviceFields(sim = true)?.get("TEL")?.singleOrNull() ?: return base
    return base + CollectionFields.encode("sim-phone", number)
}

internal suspend fun DeviceAddressBook.saveAndVerifyContact(
    source: DeviceContactSource,
    contact: VCardDocument,
    sourceFields: Map<String, List<String>>,
    verifyAndroidVCard: Boolean = false,
): Boolean {
    // A SIM source is checked before writing and again after the readback; a SIM that disappears
    // in between makes the save fail.
    if (source.isSim && !isLinkedSourceAvailable(source)) return false
    // A null from createTransferContact or from the readback makes the comparison below false.
    val saved = createTransferContact(source, contact)
        ?.transferReadbackFields(source.isSim, verifyAndroidVCard)
    return sourceFields.matchesLinkedDeviceReadback(saved) &&
        (!source.isSim || isLinkedSourceAvailable(source))
}

internal fun VCardDocument.transferReadbackFields(
    sim: Boolean,
    androidCopy: Boolean,
): Map<String, List<String>>? =
    if (androidCopy) linkedDeviceFields()
    else deviceTransferFields(sim)

internal suspend fun DeviceAddressBook.checkTransferDestination(
    source: DeviceContactSource,
) {
    // A target that cannot create contacts throws IllegalArgumentException; the two checks below
    // throw IllegalStateException with a message key.
    require(source.canCreate)
    check(requestTransferWritePermission()) { "contacts.android_permission" }
    // The target must still be listed as writable, with the same key and the same SIM kind.
    check(writableSources().any {
        it.key == source.key && it.canCreate && it.isSim == source.isSim
    }) { "contacts.source_unavailable" }
}

suspend fun importDeviceVCardFile(
    device: DeviceAddressBook,
    target: DeviceContactSource,
    cards: List<VCardDocument>,
): DeviceVCardImportResult {
    device.checkTransferDestination(target)
    // Cards already on the target, used to detect duplicates; cards imported here are added as the
    // loop runs.
    val existing = device.linkedSourceContacts(target).map { device.linkedCard(it) }.toMutableList()
    var imported = 0
    var duplicate = 0
    cards.forEach { source_contact ->
        val contact = if (target.isSim) source_contact.simTransferCard() else source_contact.linkedAndroidTransferCard()
        if (contact == null) return@forEach
        // Cards that cannot be exported are skipped without being counted, so they end up as
        // skipped.
        val contactFields = contact.linkedDeviceExportFields(target.isSim) ?: return@forEach
        // Inside this lambda, device is an existing target card, not the address book parameter.
        val duplicateExists = existing.any { device ->
            contactFields.matchesLinkedDeviceReadback(device.linkedDeviceFields(target.isSim))
        }
        if (duplicateExists) {
            duplicate++
        } else {
            // A card whose UID already exists on the target but whose fields differ is skipped,
            // not counted as a duplicate.
            if (existing.any { it.uid == source_contact.uid }) return@forEach
            if (device.saveAndVerifyContact(
                    target,
                    contact,
                    contactFields,
                    verifyAndroidVCard = !target.isSim,
                )
            ) {
                // The new card is added so that later cards in the same file are checked against
                // it.
                existing.add(contact)
                imported++
            }
        }
    }
    // Everything neither imported nor recognised as a duplicate counts as skipped.
    return DeviceVCardImportResult(imported, duplicate, cards.size - imported - duplicate)
}

suspend fun transferBetweenDeviceBooks(
    device: DeviceAddressBook,
    contacts: List<DeviceAddressContact>,
    target: DeviceContactSource,
    move: Boolean,
): ContactTransferResult {
    // Contacts are deduplicated by lookupKey before counting.
    val requested = contacts.distinctBy(DeviceAddressContact::lookupKey)
    if (requested.isEmpty()) return ContactTransferResult(0, 0, 0)
    // Every contact must belong to exactly one source, and that source must not be the target;
    // otherwise an IllegalArgumentException is thrown.
    require(
        requested.all {
            it.sources.singleOrNull()?.key?.let { key -> key != target.key } == true
        },
    )
    device.checkTransferDestination(target)

    var completed = 0
    var removeUnconfirmed = 0
    for (contact in requested) {
        try {
            if (move) {
                if (!contact.canMoveFromDevice()) continue
                // The snapshot taken here is what the removal below is checked against.
                val snapshot = device.prepareContactMove(contact) ?: continue
                val expectedFields =
                    snapshot.card.deviceTransferFields(target.isSim) ?: continue
                val moveCard = if (target.isSim) {
                    snapshot.card.simTransferCard() ?: continue
                } else {
                    snapshot.card
                }
                // The destination copy is written and verified before the source is removed.
                if (!device.saveAndVerifyContact(target, moveCard, expectedFields)) continue
                if (removeConfirmedTransferSource {
                        device.removeTransferredContact(contact, snapshot)
                    }
                ) {
                    completed++
                } else {
                    // The copy exists, but the source contact was not removed.
                    removeUnconfirmed++
                }
            } else {
                val original = device.linkedCard(contact)
                val copyCard = if (target.isSim) {
                    original.simTransferCard() ?: continue
                } else {
                    original
                }
                // A card that cannot be carried is skipped and counted as failed.
                val expectedFields = copyCard.deviceTransferFields(target.isSim) ?: continue
                if (device.saveAndVerifyContact(target, copyCard, expectedFields)) completed++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed contact is counted as failed in the result.
        }
    }
    // Failed covers every requested contact that neither completed nor was left unremoved. For
    // example, 5 requested, 3 completed and 1 unremoved give 1 failed.
    return ContactTransferResult(completed, requested.size - completed - removeUnconfirmed, 0, removeUnconfirmed)
}

// Copies or moves contacts into a device contact source while holding the linked source sync lock.
suspend fun transferContactsToDevice(
    sourceRepository: AddressBookRepository,
    source: AddressBook,
    contacts: List<AddressBookContact>,
    device: DeviceAddressBook,
    target: DeviceContactSource,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit,
): ContactTransferResult = sourceRepository.linkedSourceSyncMutex.withLock {
    // A null writable flag on the source allows a move; only an explicit false rejects it.
    require(target.canCreate && (!move || source.source?.writable != false))
    val requested = contacts.distinctBy(AddressBookContact::id)
    // An empty request returns before the destination is checked.
    if (requested.isEmpty()) return@withLock ContactTransferResult(0, 0, 0)
    device.checkTransferDestination(target)
    // Source-backed or synchronized books are synchronized before a move, so the records compared
    // below are current.
    if (move && (source.source != null || source.synchronized)) {
        synchronize(sourceRepository, source)
    }
    // A link exists only for a synchronized book without its own source. It is the single link
    // belonging to this device and target; none or several give no link.
    val link = if (!source.synchronized || source.source != null) null else {
        device.linkDeviceKey()?.let { deviceKey ->
            sourceRepository.contactSourceLinks(source.id).singleOrNull { it.belongsTo(deviceKey, target.linkKey(deviceKey)) }
        }
    }
    var mappings = link?.let { sourceRepository.contactSourceMappings(it) }.orEmpty()
    val linkedTargetEntries = when {
        link == null -> emptyMap()
        // Copies without any confirmed mapping never use target entries, so the device is not
        // queried.
        !move && mappings.none(ContactSourceMapping::confirmed) -> emptyMap()
        else -> device.linkedSourceContacts(target)
            .filter { entry -> entry.sources.singleOrNull()?.key == target.key }
            .groupBy { entry -> link.sourceContactKey(entry.lookupKey) }
    }
    // Fingerprints of cards already on the linked destination; a moved contact matching one is not created again.
    val preExistingTargetFingerprints = mutableSetOf<String>()
    if (move && link != null) {
        // Every mapped key must resolve to exactly one device entry; otherwise the transfer stops
        // with an error.
        check(linkedTargetEntries.values.all { it.size == 1 }) { "contacts.source_unavailable" }
        val movedEntries = linkedTargetEntries.mapValues { (_, entries) -> device.linkedCard(entries.single()).validate() }
        // Recovery may change the mappings, so they are read again.
        sourceRepository.recoverLinkedContactCreations(link, mappings, movedEntries, target.isSim)
        mappings = sourceRepository.contactSourceMappings(link)
        // Both readback fingerprints of each card are collected, so a card whose N was dropped
        // still matches.
        movedEntries.values.forEach { card ->
            preExistingTargetFingerprints += card.linkedDeviceReadbackFingerprints(target.isSim)
        }
    }
    // Usable mappings are confirmed ones, plus pending creations that are included.
    val usableMappings = mappings.filter { it.confirmed || it.pendingCreation && it.included }.groupBy(ContactSourceMapping::contactId)
    // Contacts with unresolved conflicts on this link are left out of the transfer.
    val conflictedContacts = if (link == null) emptySet() else
        sourceRepository.conflictedSourceMappings(source.id).filter { it.linkId == link.id }.mapTo(HashSet(), ContactSourceMapping::contactId)
    val sourceRecords = sourceRepository.transferRecords(source.id)
    val completed = mutableSetOf<String>()
    var copiedRemovalUnconfirmed = 0
    requested.forEach requestedLoop@{ contact ->
        if (contact.id in conflictedContacts) return@requestedLoop
        val record = sourceRecords[contact.id] ?: return@requestedLoop
        // The record must still exist, have no conflict and hold the same raw vCard as the
        // contact.
        if (!record.matchesTransferContact(contact)) return@requestedLoop
        // Copies to a non-SIM account are written and read back as Android copies of the card.
        val androidCopy = !move && !target.isSim
        try {
            // A SIM gets the reduced card, a non-SIM copy gets the Android copy card, and a
            // non-SIM move keeps the card unchanged.
            val importCard = if (target.isSim) contact.card.simTransferCard() ?: return@requestedLoop else if (androidCopy) contact.card.androidCopyCard() else contact.card
            // A move expects the plain or SIM fields of the original card, while a copy expects
            // the readback fields of the card actually written.
            val expected = (if (move) contact.card.deviceTransferFields(target.isSim) else importCard.transferReadbackFields(target.isSim, androidCopy)) ?: return@requestedLoop
            val contactMappings = usableMappings[contact.id].orEmpty()
            if (contactMappings.isEmpty()) {
                // Without a link, or for a copy, the card is simply written and verified.
                if (!move || link == null) {
                    if (!device.saveAndVerifyContact(target, importCard, expected, androidCopy)) return@requestedLoop
                } else {
                    val fingerprint = contact.card.linkedDeviceExportFingerprint(target.isSim) ?: return@requestedLoop
                    // A card already present on the linked destination is not written again.
                    if (fingerprint in preExistingTargetFingerprints) return@requestedLoop
                    // Reserve the creation for this contact before any destination row is written.
                    val claim = sourceRepository.reserveLinkedContactCreations(link, listOf(contact), target.isSim, true).singleOrNull() ?: return@requestedLoop
                    try {
                        // Synchronizing after the reservation lets the claim be confirmed; a
                        // failure releases the unstarted claim.
                        synchronize(sourceRepository, source)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (exception: Exception) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    // A claim that is not confirmed after synchronizing is released, and nothing
                    // is written.
                    if (claim.id !in sourceRepository.confirmedLinkedContactCreations(link)) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    // The source record must be unchanged and a SIM destination still available.
                    if (sourceRepository.transferRecords(source.id)[contact.id] != record || target.isSim && !device.isLinkedSourceAvailable(target)) {
                        sourceRepository.releaseUnstartedContactCreations(listOf(claim))
                        return@requestedLoop
                    }
                    // The fingerprint is recorded before writing, so another requested contact
                    // with the same fields is not created twice.
                    preExistingTargetFingerprints += fingerprint
                    // The claim is not released after this point, because a destination row may
                    // already exist.
                    val (entry, importedCard) = device.createLinkedContact(target, importCard) ?: return@requestedLoop
                    val row = entry.sources.singleOrNull()
                    if (row?.key != target.key || target.isSim && !device.isLinkedSourceAvailable(target)) return@requestedLoop
                    // The created card must read back with the expected fields under the plain or
                    // SIM rules.
                    if (!expected.matchesLinkedDeviceReadback(importedCard.deviceTransferFields(target.isSim))) return@requestedLoop
                    // A failed completion leaves the destination copy in place, so it is counted
                    // as removal-unconfirmed.
                    if (!sourceRepository.completeLinkedContactCreation(link, claim, link.sourceContactKey(entry.lookupKey), importedCard, target.isSim)) {
                        copiedRemovalUnconfirmed++
                        return@requestedLoop
                    }
                }
            } else {
                // An existing mapping counts only when it is the contact's single mapping and is
                // confirmed; a pending-only mapping skips the contact.
                val mapping = contactMappings.singleOrNull()?.takeIf(ContactSourceMapping::confirmed) ?: return@requestedLoop
                val local = linkedTargetEntries[mapping.sourceContactKey]?.singleOrNull()?.takeIf { it.sources.singleOrNull()?.key == target.key } ?: return@requestedLoop
                val existing = device.linkedCard(local)
                // An existing destination copy that matches is accepted without writing again; a
                // mismatch skips the contact.
                if (!expected.matchesLinkedDeviceReadback(existing.transferReadbackFields(target.isSim, androidCopy))) return@requestedLoop
            }
            // The destination copy is verified; a move also removes the source contact.
            if (move && !removeConfirmedTransferSource { sourceRepository.removeTransferred(source, record) }) {
                copiedRemovalUnconfirmed++
                return@requestedLoop
            }
            // record.id is added only after the copy is verified and, for a move, the source
            // removed.
            completed += record.id
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // A failure on one contact leaves it out of the transfer; the others continue.
        }
    }
    // Completed ids, the request size and the removal-unconfirmed count go to
    // finishContactTransfer, whose result withLock returns.
    finishContactTransfer(sourceRepository, source, completed, requested.size, copiedRemovalUnconfirmed, move, synchronize)
}

// Checks the repositories and books, synchronizes the target, imports the eligible cards, records
// which confirmed transfers were completed, and finishes the transfer.
suspend fun transferContacts(
    sourceRepository: AddressBookRepository,
    source: AddressBook,
    targetRepository: AddressBookRepository,
    target: AddressBook,
    contacts: List<AddressBookContact>,
    move: Boolean,
    onUnconfirmedContacts: (Set<String>) -> Unit,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit,
): ContactTransferResult {
    // The same book in the same repository scope cannot be both source and target.
    require(!(sourceRepository.scope == targetRepository.scope && source.id == target.id))
    if (move) require(source.source?.writable != false)
    // A source-backed or synchronized target is synchronized first, so the import starts from its
    // current state.
    if (target.source != null || target.synchronized) synchronize(targetRepository, target)
    val contactIds = contacts.distinctBy { it.id }
    val records = sourceRepository.transferRecords(source.id)
    // Only contacts whose record exists and still matches the contact are imported.
    val eligible = contactIds.mapNotNull { contact ->
        records[contact.id]?.takeIf {
            it.matchesTransferContact(contact)
        }?.let { contact to it }
    }
    targetRepository.importCards(target.id, eligible.map { it.first.card })
    // A failed synchronization is ignored here; the confirmation lookup below decides what counts
    // as copied.
    try {
        synchronize(targetRepository, target)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
    }
    val copiedByUid = targetRepository.confirmedTransferCards(target.id).groupBy { it.uid }
    val completedIds = mutableSetOf<String>()
    val unconfirmed = contactIds.mapTo(mutableSetOf()) { it.id }
    var removalUnconfirmed = 0
    eligible.forEach { (contact, record) ->
        val copied = copiedByUid[contact.card.uid]?.singleOrNull() ?: return@forEach
        // The copy must have exactly the same properties, in the same order, as the source card.
        if (copied.properties != contact.card.properties) return@forEach
        // The unconfirmed set starts with every requested id, including ineligible ones, which
        // stay in it.
        unconfirmed.remove(contact.id)
        if (move) {
            val sourceRemoved = removeConfirmedTransferSource {
                sourceRepository.removeTransferred(source, record)
            }
            if (!sourceRemoved) {
                // The copy exists but the original stays; it is not counted as completed.
                removalUnconfirmed++
                return@forEach
            }
        }
        completedIds.add(record.id)
    }
    // The callback receives the ids without a confirmed copy before the transfer is finished.
    onUnconfirmedContacts(unconfirmed)
    return finishContactTransfer(sourceRepository, source, completedIds, contactIds.size, removalUnconfirmed, move, synchronize)
}
