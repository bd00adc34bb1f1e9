/*
 * Two flags for one sync outcome: whether it was attempted and covered.
 */
package de.teltedex.caldavmail.domain

data class DavSyncResult(val attempted: Boolean, val covered: Boolean)
