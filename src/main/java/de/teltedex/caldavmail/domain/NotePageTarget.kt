/*
 * Points to a note page in a scope, optionally one element.
 */
package de.teltedex.caldavmail.domain

data class NotePageTarget(
    val scope: String,
    val pageId: String,
    val elementId: String? = null
)
