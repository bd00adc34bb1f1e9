package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

private val deviceTransferProperties = setOf("FN", "N", "EMAIL", "TEL", "ORG", "TITLE", "ROLE", "URL", "ADR", "NOTE", "BDAY", "ANNIVERSARY", "X-ANNIVERSARY", "NICKNAME")
private val vCardEnvelopeProperties = setOf("BEGIN", "END", "UID", "VERSION")
private val androidLinkedTypes = mapOf("TEL" to setOf("home", "work", "cell", "fax,home", "fax,work", "cell,work", "other"), "EMAIL" to setOf("home", "work", "cell", "other"), "ADR" to setOf("home", "work", "other"), "URL" to setOf("home", "work", "other"))
private val androidStructuredComponentCounts = mapOf("N" to 5, "ADR" to 7)

// A failed removal counts as not removed; cancellation is passed on.
internal suspend fun removeConfirmedTransferSource(remove: suspend () -> Boolean): Boolean = try {
    remove()
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (e: Exception) {
    false
}

// The third encoded payload field holds the raw vCard.
internal fun CollectionRecord.matchesTransferContact(contact: AddressBookContact): Boolean =
    conflict == null && CollectionFields.decode(payload).getOrNull(2) == contact.card.raw

fun VCardDocument.simTransferCard(): VCardDocument? {
    // Only a card with exactly one non-blank TEL value gets a SIM card; otherwise null.
    val phone = values("TEL").singleOrNull()?.takeIf(String::isNotBlank) ?: return null
    return VCardDocument.create(displayName, phone = phone.withoutTelephoneScheme(), uid = uid)
}

internal fun String.withoutTelephoneScheme() = if (startsWith("tel:", ignoreCase = true)) substring(4) else this

fun VCardDocument.containsTransferFields(source: VCardDocument): Boolean {
    val target = properties.filterNot { it.name in vCardEnvelopeProperties }.toMutableList()
    // Each matched source property is removed from the target copy, so duplicates in the source
    // need as many equal entries in the target; envelope properties are ignored on both sides.
    return source.properties.filterNot { it.name in vCardEnvelopeProperties }.all(target::remove)
}

fun deviceTransferParameters(property: VCardProperty): DeviceTransferParameters? {
    val segments = property.header.uppercase().split(';')
    // The header is uppercased before comparing, so a lowercase property name only matches if
    // property.name is uppercase too.
    if (segments.first() != property.name) return null
    val parameters = segments.drop(1)
    // A parameter name given twice, such as two TYPE segments, rejects the whole property.
    if (parameters.map { it.substringBefore('=') }.distinct().size != parameters.size) return null
    var type: String? = null
    var preference = false
    for (parameter in parameters) {
        when {
            // PREF=1 is ignored as a preference for FN and N and then rejects them through the
            // else branch.
            parameter == "PREF=1" && property.name !in setOf("FN", "N") -> preference = true
            parameter.startsWith("TYPE=") && property.name in setOf("TEL", "EMAIL", "ADR", "URL") -> {
                val values = parameter.substringAfter('=').lowercase().split(',')
                // Repeated values such as "home,home" or any value outside the five known ones
                // reject the property.
                if (values.any { it !in setOf("home", "work", "cell", "fax", "other") } || values.distinct().size != values.size) return null
                // Values are sorted so "work,cell" and "cell,work" both become "cell,work".
                type = values.sorted().joinToString(",")
            }
            property.name == "TEL" && parameter == "VALUE=TEXT" -> Unit
            property.name == "TEL" && parameter == "VALUE=URI" && property.value.startsWith("tel:", ignoreCase = true) -> Unit
            else -> return null
        }
    }
    return DeviceTransferParameters(type, preference)
}
