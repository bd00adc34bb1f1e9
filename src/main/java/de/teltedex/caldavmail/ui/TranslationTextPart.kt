/*
 * Holds one piece of rendered text, with a target only for links.
 */
package de.teltedex.caldavmail.ui

internal data class TranslationTextPart(val text: String, val target: String? = null)
