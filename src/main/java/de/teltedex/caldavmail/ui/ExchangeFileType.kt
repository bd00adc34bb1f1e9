/*
 * Pairs each exchange format with its file extension and MIME type.
 */
package de.teltedex.caldavmail.ui

enum class ExchangeFileType(val extension: String, val mimeType: String) {
    VCARD("vcf", "text/vcard"),
    ICALENDAR("ics", "text/calendar"),
}
