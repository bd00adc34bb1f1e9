/*
 * Turns vCard text into validated VCardDocument entries and back, and splits property headers into
 * their parameters. parseVCardFile collects the lines from each BEGIN:VCARD to END:VCARD, adds a
 * UID where one is missing and validates each card. encodeVCardCards writes each card's lines
 * again and folds any line longer than 75 UTF-8 bytes. vCardParameterSegments backs
 * vCardParameters and rejects headers whose parameters do not parse from end to end.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

/** Codes accepted for the vCard SEX property. */
val contactSexCodes: List<String> = listOf("M", "F", "O", "N", "U")
/** Accepted grammatical gender values. */
val contactGrammarGenderCodes: List<String> = listOf("feminine", "masculine", "neuter", "common", "animate", "inanimate")

private const val ExtendedNameComponentCount = 7
const val ExtendedAddressComponentCount = 18
/**
 * Matches one ;NAME=value parameter, whose value is either quoted, so it may contain semicolons,
 * or unquoted with no semicolons or quotes.
 */
internal val vCardParameter = Regex(";([A-Za-z0-9-]+)=(\"[^\"]*\"|[^;\"]*)")

/**
 * Joins components 11 and then 10 with single spaces and drops blank values; an index beyond the
 * list adds nothing.
 */
internal fun addressStreetLine(components: List<List<String>>): String =
    listOf(11, 10)
        .flatMap { components.getOrElse(it) { emptyList() } }
        .filter(String::isNotBlank)
        .joinToString(" ")

/**
 * Each match must start where the previous one ended, and the last must reach the end of the
 * header. So "TEL;TYPE=cell" gives [TYPE=cell], while "TEL;X" throws IllegalArgumentException.
 */
fun vCardParameterSegments(header: String): List<String> {
    val first = header.indexOf(';')
    if (first < 0) return emptyList()
    var cursor = first
    return vCardParameter.findAll(header, first).map { match ->
        require(match.range.first == cursor) { "contacts.unsupported_device_fields" }
        cursor = match.range.last + 1
        match.value.substring(1)
    }.toList().also { require(cursor == header.length) { "contacts.unsupported_device_fields" } }
}

fun vCardParameters(header: String): List<Pair<String, String>> =
    vCardParameterSegments(header).map { segment ->
        segment.substringBefore('=').uppercase(Locale.ROOT) to
            segment.substringAfter('=').removeSurrounding("\"")
    }

/**
 * Returns the value of the first LANGUAGE parameter, with the name compared case-insensitively and
 * surrounding quotes stripped, or null if there is none.
 */
internal fun String.languageParameter(): String? =
    vCardParameter.findAll(this).firstOrNull { it.groupValues[1].equals("LANGUAGE", true) }?.groupValues?.get(2)?.trim('"')

/**
 * Splits a supported `.vcf` export into one validated card per entry.
 *
 * Both LF and file-level CRLF are accepted, while every returned document stores canonical CRLF.
 * Entries without UID receive a stable import UID.
 */
fun parseVCardFile(text: String): List<VCardDocument> {
    val documents = mutableListOf<VCardDocument>()
    var current = mutableListOf<String>()
    // lineSequence splits on both LF and CRLF, which is why the card text is rebuilt with CRLF
    // below.
    text.removePrefix("\uFEFF").lineSequence().forEach { line ->
        when {
            line.equals("BEGIN:VCARD", true) -> {
                require(current.isEmpty()) { "Ungültige vCard-Datei." }
                current += line
            }
            // Outside a card, only blank lines are allowed.
            current.isEmpty() -> require(line.isBlank()) { "Ungültige vCard-Datei." }
            else -> {
                current += line
                if (line.equals("END:VCARD", true)) {
                    val card = VCardDocument(current.joinToString("\r\n", postfix = "\r\n"))
                    // A card without UID gets one derived from its raw text, inserted before END:VCARD.
                    documents += (if (card.properties.none { it.name == "UID" }) {
                        current.add(current.lastIndex, "UID:" + importedVCardUid(card.raw))
                        VCardDocument(current.joinToString("\r\n", postfix = "\r\n"))
                    } else card)
                        .validate()
                    current = mutableListOf()
                }
            }
        }
    }
    // Fails on an unterminated card or on a file that holds no card.
    require(current.isEmpty() && documents.isNotEmpty()) { "Die Datei enthält keine vollständigen vCards." }
    return documents
}

fun encodeVCardFile(contacts: List<AddressBookContact>): String =
    encodeVCardCards(contacts.map { it.card })

fun encodeVCardCards(cards: List<VCardDocument>): String = buildString {
    cards.forEach { card ->
        card.raw.trimEnd('\r', '\n').lineSequence().forEach { line ->
            appendFoldedVCardLine(line)
        }
    }
}

private fun StringBuilder.appendFoldedVCardLine(line: String) {
    var segmentStart = 0
    var segmentBytes = 0
    var index = 0
    while (index < line.length) {
        val character = line[index]
        // A surrogate pair counts as 4 UTF-8 bytes and is never split across a fold.
        val isPair = character.isHighSurrogate() && line.getOrNull(index + 1)?.isLowSurrogate() == true
        val bytes = when {
            isPair -> 4
            character.code < 0x80 -> 1
            character.code < 0x800 -> 2
            else -> 3
        }
        if (segmentBytes + bytes > 75) {
            append(line, segmentStart, index)
            append("\r\n ")
            segmentStart = index
            // The continuation line starts with a space, which takes one of its 75 bytes.
            segmentBytes = 1
        }
        segmentBytes += bytes
        index += if (isPair) 2 else 1
    }
    append(line, segmentStart, line.length)
    append("\r\n")
}
