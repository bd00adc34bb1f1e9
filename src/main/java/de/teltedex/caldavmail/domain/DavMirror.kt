/*
 * Groups a keyed, named list of mirror targets; manual defaults to false.
 */
package de.teltedex.caldavmail.domain

data class DavMirror(
    val key: String,
    val name: String,
    val targets: List<DavMirrorTarget>,
    val manual: Boolean = false,
)
