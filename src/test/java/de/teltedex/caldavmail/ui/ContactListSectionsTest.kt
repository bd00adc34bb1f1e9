/*
 * Checks how contact names are split into lettered sections, each with a list position used for a
 * scrollable index.
 */
package de.teltedex.caldavmail.ui

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ContactListSectionsTest {
    @Test
    fun contactsAreGroupedByLetterWithOthersLast() {
        val sections = contactListSections(listOf("zoe", "Émile", "adam", "42 Club", "Anna"), { it })
        assertEquals(listOf("A", "E", "Z", "#"), sections.map { it.letter })
        assertEquals(listOf("adam", "Anna"), sections[0].entries)
        // Each header takes a list slot before its entries.
        assertEquals(listOf(0, 3, 5, 7), sections.map { it.listIndex })
        // Index 4 is Émile (A header 0, adam 1, Anna 2, E header 3), so the lookup names the
        // section that holds a given row.
        assertEquals("E", sections.letterAt(4))
    }
}
