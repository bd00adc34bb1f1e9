/*
 * Provides the sender-domain marker comment and hands remote image URL extraction to
 * MailImageReferences.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.protocol.MailImageReferences

internal val senderRemoteImagePolicyMarker = "<!--morga-remote-images:sender-domain-v5-->"

internal fun remoteMailImageUrls(html: String): List<String> =
    MailImageReferences.remoteUrls(html)
