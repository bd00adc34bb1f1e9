/*
 * Delegates entity-tag identity extraction to the protocol layer; result may be null.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEntityTag

internal fun calendarMailEtagIdentity(tag: String): String? =
    CalDavEntityTag.identity(tag)
