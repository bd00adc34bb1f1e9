/*
 * Parses, checks and re-encodes the contact dates held in BDAY, ANNIVERSARY and DEATHDATE fields,
 * moving between Android's hyphenated form and vCard's basic form. parseContactDate is the shared
 * validator: both encoders call it, and encodeContactDateEdit hands non-legacy values to
 * encodeVCardContactDate. The regular expressions accept the reduced, day-only and time forms that
 * parseContactDate rejects.
 */
package de.teltedex.caldavmail.domain

private val FullDate = Regex("""(\d{4})-?(\d{2})-?(\d{2})""")
private val PartialDate = Regex("""--(\d{2})-?(\d{2})""")
private val ReducedVCardDate =
    Regex("""(?:[0-9]{4}(?:-(?:0[1-9]|1[0-2]))?|--(?:0[1-9]|1[0-2]))""")
private val VCardDayOnly = Regex("""---(?:0[1-9]|[12][0-9]|3[01])""")
private const val VCardHour = "(?:[01][0-9]|2[0-3])"
private const val VCardMinute = "[0-5][0-9]"
private const val VCardSecond = "(?:[0-5][0-9]|60)"
private const val VCardTimeZone =
    "(?:Z|[+-](?:[01][0-9]|2[0-3])(?:[0-5][0-9])?)?"
private val VCardTime = Regex(
    "$VCardHour(?:$VCardMinute(?:$VCardSecond)?)?$VCardTimeZone",
)
private val VCardTruncatedTime = Regex(
    "(?:-$VCardMinute(?:$VCardSecond)?|--$VCardSecond)" +
        VCardTimeZone,
)

internal fun parseContactDate(value: String): ContactDate? {
    // Any time part is dropped before matching, so "1990-05-04T10:00" parses as May 4, 1990.
    val complete = value.trim().substringBefore('T')
    val full = FullDate.matchEntire(complete)
    // The year-less form is tried only when the full form fails, so its groups shift down by one.
    val partial = if (full == null) PartialDate.matchEntire(complete) else null
    val year = full?.groupValues?.get(1)?.toInt()
    val month = (full ?: partial)?.groupValues?.get(
        if (full == null) 1 else 2,
    )?.toInt() ?: return null
    val day = (full ?: partial)?.groupValues?.get(
        if (full == null) 2 else 3,
    )?.toInt() ?: return null
    if (year == 0) return null
    // An unknown year is checked against leap year 2000, so "--02-29" is accepted. A month outside
    // 1..12 has length 0, so every day fails.
    if (day !in 1..contactMonthLength(year ?: 2000, month)) return null
    return ContactDate(year, month, day)
}

internal fun contactMonthLength(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    // Gregorian rule: 1900 gives 28 days, 2000 gives 29.
    2 -> if (
        year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    ) 29 else 28
    else -> 0
}

internal fun VCardContactFieldKind.isContactDate(): Boolean =
    this == VCardContactFieldKind.BDAY ||
        this == VCardContactFieldKind.ANNIVERSARY ||
        this == VCardContactFieldKind.DEATHDATE

/**
 * A value with other than exactly one component throws from single().
 */
internal fun VCardContactField.asContactDate(): ContactDate? =
    if (hasTextValue) null
    else parseContactDate(values.single().single())

/**
 * Re-attaches the time part of [previous] to an edited date. With [legacy]
 * the result keeps Android's date form; otherwise it is encoded as vCard.
 */
internal fun encodeContactDateEdit(
    input: String,
    previous: String,
    legacy: Boolean,
): String {
    // The old time survives only when it follows a usable date, as in "1990-05-04T1000".
    val time = previous.indexOf('T').takeIf { it > 0 }?.let {
        val previousDate = previous.substring(0, it)
        if (
            parseContactDate(previous) != null ||
            (!legacy && VCardDayOnly.matches(previousDate))
        ) previous.substring(it) else ""
    }.orEmpty()
    val value = input.trim()
    if (!legacy) {
        // The old time is re-attached only to a bare date, so "1991-06-07" becomes
        // "19910607T1000".
        val outputTime = if (
            !value.contains('T') &&
            (parseContactDate(value) != null || VCardDayOnly.matches(value))
        ) time else ""
        return encodeVCardContactDate(value + outputTime)
    }
    // Removing the old time lets an input that still carries it pass the check below.
    val date = value.removeSuffix(time)
    require(!date.contains('T')) { "contacts.invalid_contact_date" }
    return (parseContactDate(date)?.androidValue
        ?: throw IllegalArgumentException("contacts.invalid_contact_date")) + time
}

/**
 * Converts Android's date, optionally followed by a time, to the vCard form:
 * hyphens disappear and reduced or unknown parts stay explicit. Throws
 * "contacts.invalid_contact_date" when the value is not a valid vCard date.
 */
internal fun encodeVCardContactDate(input: String): String {
    val value = input.trim()
    val date = value.substringBefore('T')
    val time = value.substringAfter('T', "")
    val canonical = parseContactDate(date)?.vCardValue
        ?: date.takeIf { VCardDayOnly.matches(it) }
    if (!value.contains('T'))
        return canonical
            ?: date.takeIf { ReducedVCardDate.matches(it) }
            ?: throw IllegalArgumentException("contacts.invalid_contact_date")
    // A truncated time such as "-30" needs a date before it. A full time may stand alone.
    require(VCardTime.matches(time) ||
        (date.isNotEmpty() && VCardTruncatedTime.matches(time))
    ) {
        "contacts.invalid_contact_date"
    }
    // When the date is empty, the result is just "T" plus the time.
    if (date.isNotEmpty() && canonical == null)
        throw IllegalArgumentException("contacts.invalid_contact_date")
    return (canonical ?: "") + "T" + time
}
