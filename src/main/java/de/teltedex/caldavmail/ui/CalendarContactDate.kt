/*
 * Immutable value pairing a contact's uid and name with one dated vCard field kind.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactDate
import de.teltedex.caldavmail.domain.VCardContactFieldKind

internal data class CalendarContactDate(
    val uid: String,
    val name: String,
    val kind: VCardContactFieldKind,
    val date: ContactDate
)
