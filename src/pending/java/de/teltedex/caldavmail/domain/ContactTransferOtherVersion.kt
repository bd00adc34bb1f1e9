/*
 * Turns a contact document into one merged document for a SIM transfer, or returns null when any
 * card cannot be carried. Every property of every card is checked first, then each card is rebuilt
 * from its name and phone numbers, and the merged result is size-checked.
 */
package de.teltedex.caldavmail.domain

// The other version of declarations in ContactTransfer.kt (a card model with cards, records,
// parameters and SimFormat); ContactTransfer.kt keeps the copy written for VCardDocument.

private val deviceTransferProperties: Set<String> =
    (commonVCardProperties + setOf("ORG", "ROLE", "TITLE", "CATEGORIES")) - "LOGO"
private val vCardEnvelopeProperties = setOf("BEGIN", "VERSION", "END")

private val androidLinkedTypes: Map<String, Set<String>> = mapOf(
"TEL" to setOf("home", "home-fax", "work", "work-fax", "other", "mobile", "fax-other", "asst", "callback", "car", "company-main", "isdn", "main", "other-fax", "radio", "tty-tdd", "work-mobile", "work-pager", "pager", "msg", "voice", "textphone", "video", "bbs", "modem", "assistant"),
"EMAIL" to setOf("home", "work", "other", "internet"),
"URL" to setOf("homepage", "blog", "profile", "home", "work", "ftp", "other"),
"SOCIALPROFILE" to setOf("twitter", "facebook", "instagram", "linkedin", "mastodon"),
)

private const val SIM_LAND_LINE = "SIM Festnetz"

private const val SIM_MOBILE = "SIM Mobil"

fun VCardDocument.simTransferCard(): VCardDocument? {
    // && binds tighter than ||, so a property fails when its name is outside
    // SimFormat.SUPPORTED_PROPERTIES, when it is an N with any non-empty line, or when it is a TEL
    // whose comma-separated TYPE holds either SIM constant.
    val unsupported = cards.flatMap { card ->
        card.properties.filter {
            it.name !in SimFormat.SUPPORTED_PROPERTIES ||
                it.name == "N" && it.value.lineSequence().any(String::isNotEmpty) ||
                it.name == "TEL" && it.parameters.any { parameter ->
                    parameter.key == "TYPE" && (SIM_LAND_LINE in parameter.value.split(',') || SIM_MOBILE in parameter.value.split(','))
                }
        }
    }
    if (unsupported.isNotEmpty()) return null

    // map is inline, so each return null here leaves simTransferCard itself: one card without a
    // non-blank cleaned FN, with no TEL, or with a TEL lacking any digit drops the whole export.
    val exported = cards.map { card ->
        val name = card.properties.firstOrNull { it.name == "FN" }
            ?.value?.cleanVCard()?.takeIf(String::isNotBlank)
            ?: return null
        val numbers = card.properties.filter { it.name == "TEL" }
        if (numbers.isEmpty() ||
            numbers.any { it.value.cleanVCard().none(Char::isDigit) }
        ) {
            return null
        }

        // The rebuilt card keeps only FN, an N with the name in its third structured field, and
        // the original TEL properties with their parameters.
        VCardDocument(
            listOf(
                VCardRecord(
                    listOf(
                        VCardProperty.unstructured("FN", name),
                        VCardProperty.unstructured(
                            "N",
                            value = VCardProperty.structured("", "", name, "", ""),
                        ),
                        *numbers.toTypedArray(),
                    ),
                ),
            ),
        )
    }
    if (exported.isEmpty()) return null
    val merged = VCardDocument(buildList { exported.forEach { addAll(it.cards) } })
    // Counts lines of the serialized text, so a merged result of 251 lines returns null.
    return merged.takeIf { merged.toText().lines().size <= 250 }
}

