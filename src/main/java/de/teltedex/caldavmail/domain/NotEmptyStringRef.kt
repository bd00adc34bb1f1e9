/*
 * Returns true only when the given string has at least one character.
 */
package de.teltedex.caldavmail.domain

internal object NotEmptyStringRef {
    operator fun invoke(value: String): Boolean = value.isNotEmpty()
}
