/*
 * Holds the entries grouped under one letter, together with a list index.
 */
package de.teltedex.caldavmail.ui

data class ContactListSection<T>(val letter: String, val listIndex: Int, val entries: List<T>)
