/*
 * Plain value holding one mirror target's url, name and account.
 */
package de.teltedex.caldavmail.domain

data class DavMirrorTarget(
    val url: String,
    val name: String,
    val account: String,
)
