/*
 * Returns the jpackage app version, or "unbekannt" if it is missing or blank.
 */
package de.teltedex.caldavmail.domain

fun desktopAppVersion(): String =
    System.getProperty("jpackage.app-version")?.takeIf { it.isNotBlank() } ?: "unbekannt"
