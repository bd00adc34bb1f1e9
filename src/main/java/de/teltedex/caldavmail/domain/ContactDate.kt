package de.teltedex.caldavmail.domain

internal data class ContactDate(val year: Int?, val month: Int, val day: Int) {
    val androidValue: String
        get() = buildString {
            // An unknown year gives "--MM-DD"; a known year is zero-padded to four digits, so 99
            // becomes "0099-03-07".
            append(year?.toString()?.padStart(4, '0')?.plus("-") ?: "--")
            append(month.toString().padStart(2, '0'))
            append('-')
            append(day.toString().padStart(2, '0'))
        }

    // vCard's basic form drops the hyphens ("--MMDD" for an unknown year).
    val vCardValue: String
        get() = buildString {
            append(year?.toString()?.padStart(4, '0') ?: "--")
            append(month.toString().padStart(2, '0'))
            append(day.toString().padStart(2, '0'))
        }

    /**
     * For example, February 29 occurs in 2024 but not in 2023, and a date with year 1990 never
     * occurs in 1989.
     */
    fun occursIn(year: Int): Boolean =
        // A known year is a lower bound; a day missing from the month in that
        // year (such as February 29) does not occur.
        (this.year == null || year >= this.year) &&
            day <= contactMonthLength(year, month)
}
