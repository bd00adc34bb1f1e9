package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.platformDefaultLanguageCode

/** The language of this device's locale; any language the app does not know falls back to German. */
object MorgaDeviceLocale {
    val language: MorgaLanguage
        get() = MorgaLanguage.fromCode(platformDefaultLanguageCode())
}
