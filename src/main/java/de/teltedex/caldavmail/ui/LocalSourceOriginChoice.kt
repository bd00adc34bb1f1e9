/*
 * Holds a device contact source with its target book, device key, candidate CardDAV origins and
 * any prior assignment.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceContactSource

internal data class LocalSourceOriginChoice(
    val source: DeviceContactSource,
    val target: BookSelection,
    val deviceKey: String,
    val origins: List<ContactCardDavOrigin>,
    val previous: SourceAssignment?
)
