package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.contactTimeZones

/** Loads the selectable time zones for the given language and instant. */
suspend fun loadTimeZoneChoices(language: String, now: Long): List<ContactTimeZoneChoice> = contactTimeZones(language, now)
