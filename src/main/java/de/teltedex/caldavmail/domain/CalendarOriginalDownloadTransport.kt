package de.teltedex.caldavmail.domain

/**
 * Download of originals is switched on for every build.
 */
internal const val CALENDAR_ORIGINAL_DOWNLOAD_ENABLED = true
