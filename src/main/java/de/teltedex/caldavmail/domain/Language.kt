/*
 * Builds the default language store on top of platform secure text storage.
 */
package de.teltedex.caldavmail.domain

fun defaultLanguageStore(): LanguageStore = PersistentLanguageStore(platformSecureTextStorage())
