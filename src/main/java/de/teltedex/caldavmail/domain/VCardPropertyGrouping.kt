/*
 * Presents vCard properties as a Grouping keyed by each property itself, so operations like
 * eachCount gather equal properties under one key.
 */
package de.teltedex.caldavmail.domain

private class VCardPropertyGrouping(
    private val source: Iterable<VCardProperty>,
) : Grouping<VCardProperty, VCardProperty> {
    override fun sourceIterator(): Iterator<VCardProperty> = source.iterator()
    override fun keyOf(element: VCardProperty): VCardProperty = element
}
