package de.teltedex.caldavmail.domain

import java.util.Locale

/** The language code of the JVM's default locale, or null when it names none. */
fun platformDefaultLanguageCode(): String? = Locale.getDefault().language.takeIf { it.isNotBlank() }
