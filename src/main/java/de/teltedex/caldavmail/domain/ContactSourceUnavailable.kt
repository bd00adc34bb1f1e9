/*
 * An IllegalStateException whose message is the key contacts.source_unavailable.
 */
package de.teltedex.caldavmail.domain

class ContactSourceUnavailable : IllegalStateException("contacts.source_unavailable")
