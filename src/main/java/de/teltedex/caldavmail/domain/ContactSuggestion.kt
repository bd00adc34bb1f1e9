/*
 * Pairs a display name with an email address for one suggestion.
 */
package de.teltedex.caldavmail.domain

data class ContactSuggestion(val displayName: String, val emailAddress: String)
