/*
 * Presents vCard properties as a Grouping in which every property is its own key, so eachCount
 * tallies duplicates by equality.
 */
package de.teltedex.caldavmail.domain

private class VCardPropertyNestedGrouping(
    private val source: Iterable<VCardProperty>,
) : Grouping<VCardProperty, VCardProperty> {
    override fun sourceIterator(): Iterator<VCardProperty> = source.iterator()
    override fun keyOf(element: VCardProperty): VCardProperty = element
}
