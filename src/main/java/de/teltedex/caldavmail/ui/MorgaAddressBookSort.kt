/*
 * Orders selections by lowercased book name, stable for equal names.
 */
package de.teltedex.caldavmail.ui

internal fun sortBookSelections(selections: Iterable<BookSelection>): List<BookSelection> {
    return selections.sortedBy { it.book.name.lowercase() }
}
