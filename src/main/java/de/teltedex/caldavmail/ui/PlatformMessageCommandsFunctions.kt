/*
 * String helpers that extract recipient addresses and add reply or forward prefixes to subjects.
 */
@file:JvmName("PlatformMessageCommandsKt")

package de.teltedex.caldavmail.ui

fun normalizedEmailAddresses(value: String): String {
    val bracketed = "<([^<>@\\s]+@[^<>\\s]+)>".toRegex()
        .findAll(value)
        .map { it.groupValues[1] }
        .toList()
    if (bracketed.isNotEmpty()) return bracketed.distinct().joinToString(",")
    // Without brackets, split on commas or semicolons and keep trimmed parts containing @.
    return value.split(',', ';')
        .map(String::trim)
        .filter { "@" in it }
        .distinct()
        .joinToString(",")
}

fun replySubject(subject: String): String =
    if (subject.startsWith("Re:", ignoreCase = true)) subject else "Re: $subject"

fun forwardSubject(subject: String): String =
    if (subject.startsWith("Fwd:", ignoreCase = true) || subject.startsWith("Wg:", ignoreCase = true)) subject else "Fwd: $subject"

/** An address as trusted senders are compared: trimmed and lowercased. */
internal fun normalizeEmailAddress(address: String): String = address.trim().lowercase()
