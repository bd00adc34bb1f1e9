/*
 * Pairs a remote image domain with its artifact count.
 */
package de.teltedex.caldavmail.ui

data class RemoteImageProvider(
    val domain: String,
    val artifactCount: Int,
)
