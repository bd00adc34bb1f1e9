/*
 * Holds what the reader header above an HTML message shows: subject, sender, time, avatar,
 * optional recipient, button labels, image providers, address rows and image action progress.
 */
package de.teltedex.caldavmail.ui

/**
 * Labels default to null, which PlatformHtmlMessagePage.withImageProgress treats as free for a
 * progress label.
 */
data class PlatformHtmlMessageHeader(
    val subject: String,
    val sender: String,
    val time: String,
    val recipient: String?,
    val avatar: String,
    val externalImagesBlockedLabel: String? = null,
    val loadImagesLabel: String? = null,
    val trustSenderLabel: String? = null,
    val moreContentLabel: String? = null,
    val additionalImageProviders: List<RemoteImageProvider> = emptyList(),
    val rememberImageProviderActions: Map<String, String> = emptyMap(),
    val addressRows: List<ReaderAddressRow> = emptyList(),
    val senderMailbox: ReaderMailbox? = null,
    val composeAddressLabel: String? = null,
    val addContactLabel: String? = null,
    val imageActionProgress: ReaderImageActionProgress? = null,
)
