/*
 * Holds a contact's name and email text and matches search terms against it.
 */
package de.teltedex.caldavmail.domain

data class ContactSearchData(val displayName: String, val names: List<String>, val emails: List<String>) {
    /**
     * Each term must occur, ignoring case, in at least one field; an empty term list matches every
     * contact.
     */
    fun matches(terms: List<String>): Boolean = terms.all { term ->
        displayName.contains(term, ignoreCase = true) || names.any { it.contains(term, ignoreCase = true) } ||
            emails.any { it.contains(term, ignoreCase = true) }
    }
}
