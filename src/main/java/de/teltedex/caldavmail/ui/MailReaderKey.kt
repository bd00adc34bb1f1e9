/*
 * Identifies one mail reader by two strings and a number.
 */
package de.teltedex.caldavmail.ui

internal typealias MailReaderKey = Triple<String, String, Long>
