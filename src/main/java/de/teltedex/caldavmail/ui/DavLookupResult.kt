/*
 * Private value holder for a lookup's endpoint, which may be null.
 */
package de.teltedex.caldavmail.ui

private data class DavLookupResult(val endpoint: String?)
