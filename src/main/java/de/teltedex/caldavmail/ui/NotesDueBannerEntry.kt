/*
 * Pairs a due banner's key with its title; data-class equality compares both.
 */
package de.teltedex.caldavmail.ui

data class NotesDueBannerEntry(val key: NotesDueBannerKey, val title: String)
